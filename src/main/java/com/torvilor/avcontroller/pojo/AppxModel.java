package com.torvilor.avcontroller.pojo;

/**
 * Entity type of the XML mappers DemoMapper and SqlMapper, whose statements return plain values.
 */
public class AppxModel {
}
