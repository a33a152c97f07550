package com.dortevan.upa.fdm.encoders;

import com.dortevan.upa.fdm.messages.RuleProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Specialized map class that contains registrations for Message Encoders and
 * associated RuleProcessors for the various MessageType codes. These MessageTypes
 * are generally listed under FrameworkMessage; however it is possible users have
 * defined custom message types to register.
 *
 * The dictionary maintains a pre-built "pool" of encoders for each data type, plus any rule processors necessary.
 */
public class FrameworkMessageEncoderMap
{
    /**
     * Class registrations keyed by container type, instantiated by the pool. Registering the same
     * type again replaces the earlier class and size.
     */
    final TreeMap<Integer, Class> encoders = new TreeMap<>();
    final TreeMap<Integer, Class> rules = new TreeMap<>();
    final TreeMap<Integer, Integer> poolSizes = new TreeMap<>();
    private final Map<Integer, List<FrameworkMessageEncoder>> constructedEncoders = new TreeMap<>();
    int encoderCount;

    /**
     * Registers an encoder class for the specific message type.  When the dictionary is initialized,
     * these classes will be instantiated for reuse during the encoding process.
     *
     * @param containerType the FrameworkMessage container type
     * @param encoderClass the encoder class for this message type
     * @param fixedPoolSize quantity of encoder instances to maintain in this dictionary
     */
    public void addEncoder(int containerType, Class<? extends FrameworkMessageEncoder> encoderClass,
                           int fixedPoolSize)
    {
        encoders.put(containerType, encoderClass);
        poolSizes.put(containerType, fixedPoolSize);
        // Overwritten on every registration, so it holds the size given in the latest call.
        encoderCount = fixedPoolSize;
    }

    /**
     * Registers an encoder class for the specific message type.  When the dictionary is initialized,
     * these classes will be instantiated for reuse during the encoding process.
     *
     * @param containerType the FrameworkMessage container type
     * @param encoderClass the encoder class for this message type
     * @param rulesClass An associated rule (may be null)
     * @param fixedPoolSize quantity of encoder instances to maintain in this dictionary
     */
    public void addEncoder(int containerType,
                           Class<? extends FrameworkMessageEncoder> encoderClass,
                           Class<? extends RuleProcessor> rulesClass,
                           int fixedPoolSize)
    {
        encoders.put(containerType, encoderClass);
        // A null rules class is stored as given; the pool treats null as no rule.
        rules.put(containerType, rulesClass);
        poolSizes.put(containerType, fixedPoolSize);
        encoderCount = fixedPoolSize;
    }

    public void addEncoder(int containerType, List<FrameworkMessageEncoder> encoders)
    {
        // The list is copied, so later changes to the caller's list do not alter this
        // registration.
        List<FrameworkMessageEncoder> encoderList = new ArrayList<>();
        for (FrameworkMessageEncoder f : encoders)
            encoderList.add(f);

        constructedEncoders.put(containerType, encoderList);
    }

    public int getEncoderCount()
    {
        return encoderCount;
    }

    Map<Integer, List<FrameworkMessageEncoder>> getConstructedEncoderMap()
    {
        // Package-private, and returns the live map rather than a copy.
        return constructedEncoders;
    }


}
