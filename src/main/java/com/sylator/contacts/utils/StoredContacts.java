package com.sylator.contacts.utils;

/** A contact found by number: empty name and no photo where there is none. */
public class StoredContacts {
    public String name = "";
    public String photoUri;
}
