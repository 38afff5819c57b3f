/*
 * Typed settings read by name from a java.util.Properties, each with a fallback default and a
 * description. getValue returns the default when the Properties object is null or lacks the key;
 * otherwise it hands off to the subclass's getValueImpl, which parses the stored string into the
 * target type.
 */
package com.pelsavio.ds.utils.io;

import java.util.Properties;

public abstract class Property<T> {
  protected String _name;
  protected T _defaultValue;
  protected String _description;

  Property(String name, T defaultValue, String description) {
    this._name = name;
    this._defaultValue = defaultValue;
    this._description = description;
  }

  public String getName() {
    return this._name;
  }
  /**
   * containsKey checks only entries stored directly in props, not a defaults Properties chain, so
   * a key present only there yields _defaultValue. Example: a LongProperty with default 30 returns
   * 30 when the key is absent and 45 for "45".
   */
  public T getValue(Properties props) {
    if (props == null || !props.containsKey(this._name))
      return this._defaultValue;
    return getValueImpl(props);
  }

  protected abstract T getValueImpl(Properties paramProperties);

  public String getDescription() {
    return this._description;
  }

  public static class BooleanProperty extends Property<Boolean> {
    public BooleanProperty(String name, Boolean defaultValue, String description) {
      super(name, defaultValue, description);
    }

    @Override
    protected Boolean getValueImpl(Properties props) {
      // Any text other than "true", ignoring case, parses as false, so a malformed value gives
      // false instead of an error.
      return Boolean.valueOf(Boolean.parseBoolean(props.getProperty(this._name)));
    }
  }

  public static class DoubleProperty extends Property<Double> {
    public DoubleProperty(String name, Double defaultValue, String description) {
      super(name, defaultValue, description);
    }

    @Override
    protected Double getValueImpl(Properties props) {
      return Double.valueOf(Double.parseDouble(props.getProperty(this._name)));
    }
  }

  public static class LongProperty extends Property<Long> {
    public LongProperty(String name, Long defaultValue, String description) {
      super(name, defaultValue, description);
    }

    @Override
    protected Long getValueImpl(Properties props) {
      // Malformed text such as "12x" or an empty value throws NumberFormatException here, because
      // the default is only used when the key is absent.
      return Long.valueOf(Long.parseLong(props.getProperty(this._name)));
    }
  }

  public static class StringProperty extends Property<String> {
    public StringProperty(String name, String defaultValue, String description) {
      super(name, defaultValue, description);
    }
    @Override
    protected String getValueImpl(Properties props) {
      // The default is used here only if getProperty finds no String value for a key that
      // containsKey reported.
      return props.getProperty(this._name, this._defaultValue);
    }
  }

  public static class IntegerProperty extends Property<Integer> {
    public IntegerProperty(String name, Integer defaultValue, String description) {
      super(name, defaultValue, description);
    }
    
    @Override
    protected Integer getValueImpl(Properties props) {
      return Integer.valueOf(Integer.parseInt(props.getProperty(this._name)));
    }
  }
}
