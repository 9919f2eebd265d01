/*
 * Stand-in for the maker's Packets (no registry serves the cattura.* libraries).
 */
package cattura.packet;

import cattura.utils.data_structures.RefCounted;

import com.xuggle.xuggler.IVideoPicture;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Packets handed on together.
 */
public class Packets {
    private final List<Packet<?>> _packets;

    private Packets(List<Packet<?>> packets) { this._packets = packets; }

    /**
     * @param type The type of content.
     * @param <T> The type of content.
     * @return The first packet whose content is of that type.
     */
    @SuppressWarnings("unchecked")
    public <T> Optional<Packet<T>> getPacket(Class<T> type) {
        return _packets.stream().filter(packet -> type.isInstance(packet.getContent())).map(packet -> (Packet<T>) packet).findFirst();
    }

    /**
     * @param packets The packets.
     * @return Packets holding one reference, which delete the pictures they carry when the last one is dropped.
     */
    public static RefCounted<Packets> of(Packet<?>... packets) { return new Counted(Arrays.asList(packets)); }

    private static final class Counted extends Packets implements RefCounted<Packets> {
        private final AtomicInteger _count = new AtomicInteger(1);

        private Counted(List<Packet<?>> packets) { super(packets); }

        @Override
        public void increment() { _count.incrementAndGet(); }

        @Override
        public void decrement() {
            if (_count.decrementAndGet() != 0)
                return;
            for (Packet<?> packet : super._packets) {
                if (packet.getContent() instanceof IVideoPicture)
                    ((IVideoPicture) packet.getContent()).delete();
            }
        }
    }
}
