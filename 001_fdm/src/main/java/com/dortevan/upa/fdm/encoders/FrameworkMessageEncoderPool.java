package com.dortevan.upa.fdm.encoders;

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
 * Dictionary class that provides a lookup table for Message Encoders for the
 * various MessageType codes. These MessageTypes are generally listed under
 * FrameworkMessage; however it is possible users have defined custom message types to
 * register.
 *
 * The dictionary maintains a pre-built "pool" of encoders for each data type, plus any rule processors necessary.
 *
 */
public class FrameworkMessageEncoderPool
{
    private final DataDictionaryManager dataDictionaryManager;
    /**
     * One bounded queue per container type. Encoders leave the queue while in use and come back
     * through returnEncoder.
     */
    private final HashMap<Integer, BlockingQueue<? extends FrameworkMessageEncoder>>  encoders = new HashMap<>();
    private final Logger logger = LoggerFactory.getLogger(FrameworkMessageEncoderPool.class);

    /**
     * Instantiates blank encoder pool for a specific dictionary.
     *
     * @param dataDictionaryManager associated dictionary
     */
    public FrameworkMessageEncoderPool(DataDictionaryManager dataDictionaryManager)
    {
        this.dataDictionaryManager = dataDictionaryManager;
    }

    /**
     * Initialize a pre-populated encoder pool for a specific dictionary.
     *
     * @param dataDictionaryManager  the associated dictionary
     * @param map the encoder map
     * @throws FixDomainException if there is a failed to add encoder exception
     */
    public FrameworkMessageEncoderPool(DataDictionaryManager dataDictionaryManager,
                                       FrameworkMessageEncoderMap map)
                    throws FixDomainException
    {
        this.dataDictionaryManager = dataDictionaryManager;

        // Pre-built lists are added before class registrations; if a type is in both, the later
        // put leaves the class-built queue in place.
        for (Map.Entry<Integer, List<FrameworkMessageEncoder>> e : map.getConstructedEncoderMap().entrySet())
        {
            addEncoders(e.getKey(), e.getValue());
        }

        for (Integer key : map.encoders.keySet())
        {
            Class<? extends FrameworkMessageEncoder> encoderclass = map.encoders.get(key);
            Class<? extends RuleProcessor> rulesClass = map.rules.get(key);

            logger.trace("Adding encoder to pool: {} -> {}", key, encoderclass.toString());

            // A size is always present here because both addEncoder overloads of the map store one
            // alongside the class.
            addEncoder(key, encoderclass, rulesClass, map.poolSizes.get(key));
        }
    }

    /**
     * Clears all the message encoders in this dictionary for reuse.
     */
    public void clear()
    {
        // Only encoders sitting in a queue are cleared; ones currently checked out are not
        // touched.
        for( BlockingQueue<? extends FrameworkMessageEncoder> queue : encoders.values())
        {
            queue.forEach(FrameworkMessageEncoder::clear);
        }
    }

    /**
     * Checks if a encoder exists for a data type.
     *
     * @param containerType int - see FrameworkMessage field definitions
     * @return true if the encoder for data type exists
     */
    public boolean hasEncoder(int containerType)
    {
        return encoders.containsKey(containerType);
    }


    /**
     * Registers an encoder class for the specific message type.  When the dictionary is initialized,
     * these classes will be instantiated for reuse during the encoding process.
     *
     * @param containerType the FrameworkMessage container type
     * @param encoderClass the encoder class for this message type
     * @param ruleClass An associated rule (may be null)
     * @param fixedPoolSize quantity of encoder instances to maintain in this dictionary
     * @throws FixDomainException if unable to register the encoder class.
     */
    public void addEncoder(int containerType,
                           Class<? extends FrameworkMessageEncoder> encoderClass,
                           Class<? extends RuleProcessor> ruleClass,
                           int fixedPoolSize)
            throws FixDomainException
    {
        Constructor<? extends FrameworkMessageEncoder> constructor;

        try
        {
            // getConstructor finds only public constructors, so encoder classes need a public one
            // taking a DataDictionaryManager.
            constructor = encoderClass.getConstructor(DataDictionaryManager.class);
        }
        catch (NoSuchMethodException nsme)
        {
            throw new FixDomainException("Invalid class specified for encoder");
        }

        Constructor<? extends RuleProcessor> ruleConstructor = null;

        if (ruleClass != null)
        {
            try
            {
                // Rule classes need a public no-argument constructor.
                ruleConstructor = ruleClass.getConstructor();
            }
            catch (NoSuchMethodException nsme)
            {
                throw new FixDomainException("Invalid class specified for encoder");
            }
        }

        // Capacity equals pool size; a size of 0 or less makes ArrayBlockingQueue throw
        // IllegalArgumentException.
        BlockingQueue<? extends FrameworkMessageEncoder> queue = new ArrayBlockingQueue<>(fixedPoolSize);

        seedQueue(constructor, ruleConstructor, queue, fixedPoolSize);

        encoders.put(containerType, queue);
    }

    public void addEncoders(int containerType, List<FrameworkMessageEncoder> encoderList)
    {
        // An empty list gives capacity 0, which ArrayBlockingQueue rejects with
        // IllegalArgumentException.
        BlockingQueue<FrameworkMessageEncoder> queue = new ArrayBlockingQueue<>(encoderList.size());
        for (FrameworkMessageEncoder encoder : encoderList)
            queue.add(encoder);

        encoders.put(containerType, queue);
    }


    @SuppressWarnings("unchecked")
    public void addEncoderToQueue(int containerType, FrameworkMessageEncoder encoder)
    {
        BlockingQueue<FrameworkMessageEncoder> queue = (BlockingQueue<FrameworkMessageEncoder>) encoders.get(containerType);
        if( queue == null )
        {
            // Make a reasonable queue capacity
            queue = new ArrayBlockingQueue<>(16);
            queue.add(encoder);
            encoders.put(containerType, queue);
        }
        else
            queue.add(encoder);
    }


    /**
     * Seed queue.
     *
     * @param constructor the constructor
     * @param ruleConstructor the rule constructor
     * @param queue the queue
     * @param count the count
     * @throws FixDomainException if unable to seed the encoder queues.
     */
    @SuppressWarnings("unchecked")
    private void seedQueue(Constructor constructor, Constructor ruleConstructor, BlockingQueue queue, int count) throws FixDomainException
    {
        try {
            for (int i = 0; i < count; i++) {
                // Each pooled encoder gets its own rule processor instance, so rule state is not
                // shared between encoders.
                Object encoder = constructor.newInstance(dataDictionaryManager);

                if (ruleConstructor != null) {
                    Object processor = ruleConstructor.newInstance();

                    ((FrameworkMessageEncoder) encoder).addRuleProcessor((RuleProcessor) processor);
                }
                queue.add(encoder);
            }
        }
        catch (InstantiationException | IllegalAccessException | InvocationTargetException e)
        {
            throw new FixDomainException(e.getMessage());
        }
    }

    /**
     * Find an encoder for a particular data type, if it exists.
     *
     * @param containerType the container type
     * @return the message encoder (or nothing, if not found)
     */
    public Optional<? extends FrameworkMessageEncoder> getEncoder(int containerType)
    {
        BlockingQueue<? extends FrameworkMessageEncoder> queue =
                encoders.get(containerType);

        if (queue == null)
        {
            logger.error("Attempt to retrieve encoder for unknown container type.");
            return Optional.empty();
        }
        try
        {
            // When every encoder is checked out, waits up to 250 ms for one to come back. Timeout,
            // unknown type and interrupt all give an empty Optional.
            FrameworkMessageEncoder encoder = queue.poll(250, TimeUnit.MILLISECONDS);

            if( encoder == null )
            {
                logger.error("Warning: encoder queue is empty!");
                return Optional.empty();
            }

            return Optional.of(encoder);
        }
        catch (InterruptedException ie)
        {
            return Optional.empty();
        }
    }

    /**
     * Returns the encoder for reuse.
     *
     * @param containerType the container type
     * @param encoder the encoder
     */
    @SuppressWarnings("unchecked")
    public void returnEncoder(int containerType, FrameworkMessageEncoder encoder)
    {
        BlockingQueue<FrameworkMessageEncoder> queue =
                (BlockingQueue<FrameworkMessageEncoder>) encoders.get(containerType);

        if (queue == null)
        {
            logger.error("Attempt to return encoder for unknown container type.");
            return;
        }

        try
        {
            // put blocks while the queue is full; with capacity equal to the pool size this only
            // waits if more encoders come back than were taken.
            queue.put(encoder);
        }
        catch (InterruptedException ie)
        {
            logger.error("Timed out returning encoder?");
        }
    }
}
