/*
 * STAND-IN for the phone's one MIDI synthesizer: every player shares one instance of the JDK's
 * own synthesizer. Run and test classpath only, never in the game jar.
 */
package audiostub;

import java.util.Iterator;
import java.util.ServiceLoader;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Stand-in for the phone's one MIDI synthesizer: every request for the default synthesizer gets
 * the same instance of the JDK's own (Gervill), as every player on a phone shares one.
 *
 * <p>MicroEmulator 2.0.4 opens a second synthesizer for every player it creates and never closes
 * it. A player that has reached its end is closed and must be made anew, so every play of a
 * sound used to leave a synthesizer behind, rendering silence into {@link SilentAudioDevice}
 * (2 threads and about 0.4 % of a core each). With this provider there is one in all.
 *
 * <p>Registered through {@code META-INF/services/javax.sound.midi.spi.MidiDeviceProvider}; Java
 * Sound asks class-path providers first, so no property is needed. Run and test classpath only.
 */
public final class OneSynthesizer extends MidiDeviceProvider {

    private static MidiDevice.Info info;
    private static Synthesizer synth;

    /** Takes one synthesizer from the first other provider that has one. */
    private static synchronized void find() {
        if (info != null) {
            return;
        }
        Iterator<MidiDeviceProvider> it = ServiceLoader.load(MidiDeviceProvider.class).iterator();
        while (it.hasNext()) {
            MidiDeviceProvider p;
            try {
                p = it.next();
            } catch (Throwable t) {
                continue;
            }
            if (p instanceof OneSynthesizer) {
                continue;
            }
            MidiDevice.Info[] infos = p.getDeviceInfo();
            for (int i = 0; i < infos.length; i++) {
                MidiDevice d = p.getDevice(infos[i]);
                if (d instanceof Synthesizer) {
                    synth = (Synthesizer) d;
                    info = infos[i];
                    return;
                }
            }
        }
    }

    public MidiDevice.Info[] getDeviceInfo() {
        find();
        return info == null ? new MidiDevice.Info[0] : new MidiDevice.Info[] {info};
    }

    public MidiDevice getDevice(MidiDevice.Info i) {
        find();
        if (i == null || i != info) {
            throw new IllegalArgumentException("not this provider's device: " + i);
        }
        return synth;
    }
}
