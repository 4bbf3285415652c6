// Stand-in for WireGuard's engine: GoBackend runs wireguard-go, an Android binary that cannot load here, on a
// VPN device that Robolectric does not have. This Robolectric shadow constructs without the native library;
// setState records the tunnel's state for the given config and reports it to the tunnel's onStateChange, as
// the engine does, and getState answers from that record. Registered for every Robolectric run in
// robolectric.properties (the com.wireguard.android.backend package is instrumented for it).
package shadows;

import android.content.Context;

import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoBackend.class)
public class ShadowGoBackend {

    private final Map<String, Tunnel.State> states = new HashMap<>();
    private final Map<String, Config> configs = new HashMap<>();

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected Tunnel.State getState(Tunnel tunnel) {
        Tunnel.State state = states.get(tunnel.getName());
        return state != null ? state : Tunnel.State.DOWN;
    }

    @Implementation
    protected Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == getState(tunnel) && config == configs.get(tunnel.getName())) return state;
        states.put(tunnel.getName(), state);
        configs.put(tunnel.getName(), config);
        tunnel.onStateChange(state);
        return state;
    }
}
