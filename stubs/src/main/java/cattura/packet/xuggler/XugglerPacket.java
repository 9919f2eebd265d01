/*
 * Stand-in for the maker's XugglerPacket (no registry serves the cattura.* libraries).
 */
package cattura.packet.xuggler;

import cattura.packet.Packet;

import com.xuggle.xuggler.IVideoPicture;

import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A packet of a video picture.
 */
public class XugglerPacket extends Packet<IVideoPicture> {

    private XugglerPacket(IVideoPicture picture, Set<String> sourceIds, Duration timestamp) {
        super(picture, sourceIds, timestamp);
    }

    /**
     * @param picture The picture.
     * @param timestamp Its timestamp.
     * @param sourceIds The sources it comes from, copied.
     * @return A new packet.
     */
    public static XugglerPacket of(IVideoPicture picture, Duration timestamp, Set<String> sourceIds) {
        return new XugglerPacket(picture, new LinkedHashSet<>(sourceIds), timestamp);
    }
}
