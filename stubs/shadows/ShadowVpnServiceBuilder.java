// Stand-in for the phone's VPN device (TUN interface), which Robolectric does not have.
// A Robolectric shadow of VpnService.Builder: the address, route, DNS and per-app calls are accepted, and
// establish() hands back a descriptor of a UDP socket connected to a loopback "device side", so that each
// datagram is one whole IP packet. Tests and the start runner write query packets to deviceSide() and read
// the replies from it. Registered for every Robolectric run in robolectric.properties.
package shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @RealObject private VpnService.Builder realBuilder;

    // Both ends stay referenced here for as long as the interface is in use.
    private static DatagramChannel tunSide;
    private static DatagramChannel deviceSide;

    /** The phone's side of the most recently established interface. */
    public static DatagramChannel deviceSide() {
        return deviceSide;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramChannel tun = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        DatagramChannel device = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        tun.connect(device.getLocalAddress());
        device.connect(tun.getLocalAddress());

        Field fdField = tun.getClass().getDeclaredField("fd");
        fdField.setAccessible(true);
        Constructor<ParcelFileDescriptor> ctor = ParcelFileDescriptor.class.getDeclaredConstructor(FileDescriptor.class);
        ctor.setAccessible(true);
        ParcelFileDescriptor pfd = ctor.newInstance((FileDescriptor) fdField.get(tun));

        tunSide = tun;
        deviceSide = device;
        return pfd;
    }
}
