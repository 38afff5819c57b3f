package com.pelsavio.ds.platform.objects.db;

/**
 * An object whose name alone is not unique (a rule has an identifier and a name); the full name is
 * what lists and messages show.
 */
public interface IFullName {
    String getFullName();
}
