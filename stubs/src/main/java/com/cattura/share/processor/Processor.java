/*
 * Stand-in for the plug-in host's processor SDK (the host program is not here and no registry
 * serves its SDK): the types that a processor plug-in is written against, with the little
 * behaviour they carry themselves. The host's part, which fills the injected fields and sends
 * the events, is not rebuilt.
 */
package com.cattura.share.processor;

import cattura.utils.parsing.StringMimeType;

import com.cattura.share.processor.data_provider.Element;
import com.google.common.util.concurrent.ListenableFuture;

import lombok.Data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

/**
 * A processor that the host sends events to.
 */
public interface Processor {

    /**
     * What a processor does with its input.
     */
    enum TYPE { ADAPT }

    /**
     * @param type The type of element wanted.
     * @return The processor's output, described as an element of that type.
     */
    StringMimeType getOutput(Element.TYPE type);

    /**
     * @return The processor's state.
     */
    STATE getState();

    /**
     * A processor's state.
     */
    @Data
    final class STATE {

        /**
         * The states, in the order that a processor goes through them.
         */
        public enum TYPE { CREATED, RUNNING, PAUSED, TERMINATED }

        private final TYPE _type;

        /**
         * @param type A state.
         * @return True if this state is that state or comes after it.
         */
        public boolean isAtLevel(TYPE type) { return _type.compareTo(type) >= 0; }
    }

    /**
     * Marks a method that the host calls with each event of that name.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Subscribe {
        /** @return The event's name. */
        String event();

        /** @return The type of the event's body. */
        Class<?> type() default Object.class;
    }

    /**
     * Marks the fields that the host fills in a processor that it made.
     */
    interface Inject {
        /** The processor's working directory. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface WorkingDirectory { }
        /** The processor's logger. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Logger { }
        /** The host's clock. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Clock { }
        /** Where the processor sends its events. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Dispatcher { }
        /** What handles the processor's uncaught exceptions. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface ExceptionHandler { }
        /** The processors whose output this one takes. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface ParentProcessors { }
        /** The threads that the processor may start. */
        @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface ThreadFactory { }
    }

    /**
     * The base of a processor: its name, type and state.
     * @param <I> The type of its input.
     * @param <O> The type of its output.
     */
    abstract class Default<I, O> implements Processor {
        private final String _name;
        private final Processor.TYPE _type;
        private volatile STATE _state = new STATE(STATE.TYPE.CREATED);

        /**
         * @param name The processor's name.
         * @param type The processor's type.
         */
        public Default(String name, Processor.TYPE type) {
            this._name = name;
            this._type = type;
        }

        @Override
        public STATE getState() { return _state; }

        /**
         * @param type The processor's new state.
         */
        public void setState(STATE.TYPE type) { this._state = new STATE(type); }

        @Override
        public String toString() { return _name + "[" + _type + ", " + _state.getType() + "]"; }
    }

    /**
     * Makes processors from their configs; a plug-in is one.
     */
    interface Factory {

        /**
         * @param configData A config.
         * @return True if a processor can be made from it.
         */
        boolean verify(StringMimeType configData);

        /**
         * @param configData A config.
         * @param args Further arguments.
         * @return A processor made from it, or the one of {@link Option#INVALID}.
         */
        Processor make(StringMimeType configData, String... args);

        /** @return The types of element that the processors take. */
        List<Element.TYPE> getInputInterests();

        /** @return The types of element that the processors give. */
        List<Element.TYPE> getOutputInterests();

        /**
         * @param parentOutputs The outputs of the processors that a new one would take from.
         * @return The options of a config, as a settings map.
         */
        ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs);

        /**
         * The names that a factory was known by before.
         */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.TYPE)
        @interface AlsoKnownAs {
            /** @return The former names. */
            String[] value();
        }

        /**
         * Marks the fields that the host fills in a factory.
         */
        interface Inject {
            /** The host's settings for the factory. */
            @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) @interface Settings { }
        }

        /**
         * The base of a factory: the name and type of the processors it makes.
         */
        @Data
        abstract class Default implements Factory {
            private final String _name;
            private final Processor.TYPE _type;
        }

        /**
         * Processors that a factory returns in place of one it can't make.
         */
        enum Option {
            /** For a refused config: a processor that is terminated from the start. */
            INVALID;

            /**
             * @param configData The refused config.
             * @return A new processor for it.
             */
            public Processor make(StringMimeType configData) {
                Processor.Default<Object, Object> processor = new Processor.Default<Object, Object>(name(), Processor.TYPE.ADAPT) {
                    @Override
                    public StringMimeType getOutput(Element.TYPE type) { return new StringMimeType("", ""); }
                };
                processor.setState(STATE.TYPE.TERMINATED);
                return processor;
            }
        }
    }
}
