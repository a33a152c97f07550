package com.dortevan.upa.fdm.decoders;

import com.dortevan.upa.fdm.messages.RuleProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Used to construct a {@link FrameworkMessageDecoderPool}
 */
public class FrameworkMessageDecoderMap {
    /**
     * All maps are keyed by container type. The TreeMaps make the pool build in ascending
     * container type order. Registering the same type again replaces the earlier class and pool
     * size.
     */
    final TreeMap<Integer, Class> decoders = new TreeMap<>();
    final TreeMap<Integer, Class> rules = new TreeMap<>();
    final TreeMap<Integer, Integer> poolSizes = new TreeMap<>();
    final Map<Integer, List<FrameworkMessageDecoder>> constructedDecoders = new TreeMap<>();
    int decoderCount;

    public FrameworkMessageDecoderMap() {
    }

    /**
     *
     * @param containerType The UPA container type number.
     * @param decoder A decoder class
     * @param poolSize Number of decoders to pre-construct
     */
    public void addDecoder(int containerType, Class<? extends FrameworkMessageDecoder> decoder, int poolSize)
    {
        this.decoders.put(containerType, decoder);
        this.poolSizes.put(containerType, poolSize);
        // Holds only the pool size of the most recent class-based registration, not a total across
        // types.
        this.decoderCount = poolSize;
    }

    /**
     *
     * @param containerType The UPA container type number.
     * @param decoder A decoder class
     * @param ruleProcessor An associated rule processor class
     * @param poolSize Number of decoders to pre-construct
     */
    public void addDecoder(int containerType, Class<? extends FrameworkMessageDecoder> decoder, Class<? extends RuleProcessor> ruleProcessor, int poolSize)
    {
        this.decoders.put(containerType, decoder);
        this.rules.put(containerType, ruleProcessor);
        this.poolSizes.put(containerType, poolSize);
        this.decoderCount = poolSize;
    }

    /**
     *
     * @param containerType The UPA container type number.
     * @param decoders List of pre-constructed decoder objects
     */
    public void addDecoder(int containerType,
                           List<FrameworkMessageDecoder> decoders)
    {
        // The copy keeps later changes to the caller's list out of this map. A repeated container
        // type replaces the earlier list.
        List<FrameworkMessageDecoder> decoderList = new ArrayList<>();
        for( FrameworkMessageDecoder f : decoders ) {
            decoderList.add(f);
        }

        constructedDecoders.put(containerType, decoderList);
    }

    public int getDecoderCount() {
        return decoderCount;
    }

    /**
     * Returns the live map, which the pool constructor reads.
     */
    Map<Integer, List<FrameworkMessageDecoder>> getConstructedDecoderMap() {
        return constructedDecoders;
    }
}
