/*
 * Looks up a phone number in the device's contacts and gives the first match's display name and
 * photo URI. The instance methods and the static entry all go through one private find; the static
 * one uses the Application instance as its context.
 */
package com.sylator.contacts.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.sylator.main.Application;

import java.io.InputStream;

/** Look-ups in the phone's contacts by number. */
public class ContactUtils {

    private final Context context;

    public ContactUtils(Context context) {
        this.context = context;
    }

    public String getName(String number) {
        // Never null: with no match or a failed query the name stays the empty string that
        // StoredContacts starts with.
        return find(context, number).name;
    }

    public Bitmap getLargeContactsPhoto(String number) {
        StoredContacts contact = find(context, number);
        // Without a photo URI nothing is opened and null comes back.
        if (contact.photoUri == null) return null;
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(contact.photoUri))) {
            // decodeStream returns null for data it cannot decode, and any error while opening or
            // reading also yields null.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    public static StoredContacts getContactNameAndPhotoUri(String number) {
        // Needs Application.onCreate to have run, since getInstance returns null before that.
        return find(Application.getInstance(), number);
    }

    private static StoredContacts find(Context context, String number) {
        StoredContacts contact = new StoredContacts();
        ContentResolver resolver = context.getContentResolver();
        // PhoneLookup matches the number however it is written in the contacts; encoding keeps
        // characters such as # or spaces from breaking the path.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] columns = {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI};
        try (Cursor cursor = resolver.query(uri, columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // A null display name becomes the empty string, so callers never see null here.
                contact.name = cursor.getString(0) == null ? "" : cursor.getString(0);
                contact.photoUri = cursor.getString(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return contact;
    }
}
