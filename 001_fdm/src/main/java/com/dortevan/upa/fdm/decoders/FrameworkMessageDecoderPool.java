package com.dortevan.upa.fdm.decoders;

import com.dortevan.upa.fdm.dictionary.DataDictionaryManager;
import com.dortevan.upa.fdm.exceptions.FixDomainException;
import com.dortevan.upa.fdm.messages.RuleProcessor;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a bounded blocking queue of decoders for each container type. Callers borrow a decoder
 * with getDecoder and must give it back with returnDecoder under the same container type.
 */
public class FrameworkMessageDecoderPool {
    private final DataDictionaryManager dataDictionaryManager;
    /**
     * This map is not synchronized, so registration must finish before decoders are borrowed and
     * returned concurrently. Only the queues themselves are thread-safe.
     */
    private final HashMap<Integer, BlockingQueue<? extends FrameworkMessageDecoder>> decoders = new HashMap<>();
    private final Logger logger = LoggerFactory.getLogger(FrameworkMessageDecoderPool.class);

    public FrameworkMessageDecoderPool(DataDictionaryManager dataDictionaryManager) {
        this.dataDictionaryManager = dataDictionaryManager;
    }

    public FrameworkMessageDecoderPool(DataDictionaryManager dataDictionaryManager, FrameworkMessageDecoderMap decoderMap) throws FixDomainException {
        this.dataDictionaryManager = dataDictionaryManager;

        // Pre-constructed lists are queued first. A class-based registration for the same
        // container type then overwrites that queue.
        for( Map.Entry<Integer, List<FrameworkMessageDecoder>> e : decoderMap.getConstructedDecoderMap().entrySet() ) {
            addDecoders(e.getKey(), e.getValue());
        }

        for( Integer key : decoderMap.decoders.keySet() ) {
            Class decoderClass = decoderMap.decoders.get(key);
            Class rulesClass = decoderMap.rules.get(key);

            logger.trace("Adding decoder to pool: {} -> {}", key, decoderClass.toString());

            addDecoder( key, decoderClass, rulesClass, decoderMap.poolSizes.get(key) );
        }
    }

    public void clear() {
        // Only decoders sitting in a queue are cleared; decoders currently borrowed are not.
        for (BlockingQueue<? extends FrameworkMessageDecoder> queue : decoders.values()) {
            queue.forEach(FrameworkMessageDecoder::clear);
        }
    }

    public boolean hasDecoder(int containerType) {
        return decoders.containsKey(containerType);
    }

    public void addDecoder(int containerType, Class<? extends FrameworkMessageDecoder> decoderClass, Class<? extends RuleProcessor> ruleClass, int count) throws FixDomainException {
        Constructor<? extends FrameworkMessageDecoder> constructor;
        try {
            // getConstructor finds only public constructors. Decoder classes need a public
            // constructor that takes a DataDictionaryManager, and rule classes need a public
            // no-argument constructor.
            constructor = decoderClass.getConstructor(DataDictionaryManager.class);
        } catch (NoSuchMethodException nsme) {
            throw new FixDomainException("Invalid class specified for decoder");
        }

        Constructor<? extends RuleProcessor> ruleConstructor = null;
        if( ruleClass != null ) {
            try {
                ruleConstructor = ruleClass.getConstructor();
            } catch (NoSuchMethodException nsme) {
                throw new FixDomainException("Invalid class specified for decoder");
            }
        }

        // ArrayBlockingQueue rejects a capacity below 1, so count must be at least 1. For the same
        // reason, addDecoders rejects an empty list.
        BlockingQueue<? extends FrameworkMessageDecoder> queue = new ArrayBlockingQueue<>(count);

        // If construction fails partway, the exception propagates and the partly filled queue is
        // never registered.
        seedQueue(constructor, ruleConstructor, queue, count);

        decoders.put(containerType, queue);
    }

    public void addDecoders(int containerType, List<FrameworkMessageDecoder> decoderList) {
        BlockingQueue<FrameworkMessageDecoder> queue = new ArrayBlockingQueue<>(decoderList.size());

        for( FrameworkMessageDecoder decoder : decoderList ) {
            queue.add(decoder);
        }

        decoders.put(containerType, queue);
    }

    public void addDecoderToQueue(int containerType, FrameworkMessageDecoder decoder) {
        BlockingQueue<FrameworkMessageDecoder> queue = (BlockingQueue<FrameworkMessageDecoder>) decoders.get(containerType);
        if( queue == null ){
            // A queue created here has a fixed capacity of 16, and add throws once it is full.
            queue = new ArrayBlockingQueue<>(16);
            queue.add(decoder);
            decoders.put(containerType, queue);
        } else {
            queue.add(decoder);
        }
    }

    private void seedQueue(Constructor constructor, Constructor ruleConstructor, BlockingQueue queue, int count) throws FixDomainException {
        try {
            for (int i = 0; i < count; i++) {
                final FrameworkMessageDecoder decoder = (FrameworkMessageDecoder) constructor.newInstance(dataDictionaryManager);
                if (ruleConstructor != null) {
                    final RuleProcessor rp = (RuleProcessor) ruleConstructor.newInstance();
                    decoder.addRuleProcessor(rp);
                }

                queue.add(decoder);
            }
        } catch (InstantiationException | IllegalAccessException | InvocationTargetException e ) {
            throw new FixDomainException(e.getMessage());
        }
    }

    public Optional<? extends FrameworkMessageDecoder> getDecoder(int containerType) {
        BlockingQueue<? extends FrameworkMessageDecoder> queue = decoders.get(containerType);

        if( queue == null ) {
            logger.error("Attempt to retrieve decoder for unknown container type.");
            return Optional.empty();
        }

        try {
            // Waits up to 250 ms for another caller to return a decoder. A timeout or an interrupt
            // yields an empty result.
            FrameworkMessageDecoder decoder = queue.poll(250, TimeUnit.MILLISECONDS);
            if( decoder == null ){
                logger.error("Warning: decoder queue is empty!");
                return Optional.empty();
            }

            return Optional.of(decoder);
        } catch (InterruptedException ie) {
            return Optional.empty();
        }
    }

    public void returnDecoder(int containerType, FrameworkMessageDecoder decoder) {
        BlockingQueue queue = decoders.get(containerType);

        if( queue == null ) {
            logger.error("Attempt to return decoder for unknown container type.");
            return;
        }

        try {
            // put blocks while the queue is full, for example when a decoder is returned that was
            // never borrowed from this pool.
            queue.put( decoder );
        } catch (InterruptedException ie) {
            logger.error("Timed out returning decoder?");
        }
    }
}
