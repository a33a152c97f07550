package com.dortevan.upa.fdm.config;

import java.util.List;
import java.util.Optional;

/**
 * Configuration of the FIX domain and the framework, read by dot-separated keys such as
 * {@code UPAFramework.Application.Consumer.StateNodeName}.
 */
public interface IFixDomainConfiguration
{
    /**
     * @param key dotted key
     * @return the value as a string, or empty if absent
     */
    Optional<String> getConfigurationString(String key);

    /**
     * @param key dotted key
     * @param defaultValue value returned when the key is absent
     * @return the value as a string, or the default
     */
    String getConfigurationString(String key, String defaultValue);

    /**
     * @param key dotted key
     * @return the value as an integer, or empty if absent or not a number
     */
    Optional<Integer> getConfigurationInteger(String key);

    /**
     * @param key dotted key
     * @param defaultValue value returned when the key is absent or not a number
     * @return the value as an integer, or the default
     */
    Integer getConfigurationInteger(String key, Integer defaultValue);

    /**
     * @param key dotted key
     * @return the value as a boolean, or empty if absent or not a boolean
     */
    Optional<Boolean> getConfigurationBoolean(String key);

    /**
     * @param key dotted key
     * @return the value as a mutable list of strings, or empty if absent
     */
    Optional<List<String>> getConfigurationStringArray(String key);
}
