/*
 * Stands in for the device's equalizer effect — not app code.
 *
 * The device's equalizer comes with presets the user picks from. Robolectric's equalizer has
 * none; this shadow reports the ten presets the platform's own equalizer names (the names the
 * app translates) and keeps everything else, the chosen preset included, as Robolectric does.
 * Registered for every test through src/test/resources/robolectric.properties (shadows=...).
 */
package host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Optional;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

/** An equalizer with the platform's presets. */
@Implements(Equalizer.class)
public class HostEqualizer extends ShadowEqualizer {
    /** The presets, in the platform's order. */
    private static final String[] PRESETS = {"Normal", "Classical", "Dance", "Flat", "Folk",
        "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};

    /** Equalizer.PARAM_GET_NUM_OF_PRESETS and PARAM_GET_PRESET_NAME. */
    private static final int PARAM_GET_NUM_OF_PRESETS = 7;
    private static final int PARAM_GET_PRESET_NAME = 8;

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        byte[] bytes = new byte[parameter.remaining()];
        parameter.duplicate().get(bytes);
        int what = AudioEffect.byteArrayToInt(bytes, 0);
        if (bytes.length == 4 && what == PARAM_GET_NUM_OF_PRESETS) {
            return Optional.of(ByteBuffer.wrap(
                    AudioEffect.shortToByteArray((short) PRESETS.length)));
        }
        if (bytes.length == 8 && what == PARAM_GET_PRESET_NAME) {
            byte[] name = PRESETS[AudioEffect.byteArrayToInt(bytes, 4)]
                    .getBytes(StandardCharsets.ISO_8859_1);
            return Optional.of(ByteBuffer.wrap(Arrays.copyOf(name, name.length + 1)));
        }
        return super.getDefaultParameter(parameter);
    }
}
