/*
 * Looks up and acts on device contacts through the Android contacts provider. A phone-lookup query
 * returns one column for a number, and a full scan of phone rows matches numbers by suffix once
 * formatting is stripped. Two instance helpers open a contact's view screen and add a number to
 * the system blocked list. The message parser uses the two static lookups to choose a display name
 * for its notifications.
 */
package com.alvarex.ditucuba;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BlockedNumberContract;
import android.provider.ContactsContract;
import android.util.Log;

public class ContactHandler {

    /**
     * Returns the first row's value of the requested column. It returns an empty string when
     * nothing matches, when the cursor has no rows, when the column value is null, or when any
     * exception is thrown during the query. Callers compare the result against "" and fall back to
     * the raw address.
     */
    static String get_contact_info(Context context,String number,String column){
        String contact_name="";
        Uri lookupUri;
        try{
            lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
             Cursor cursor= context.getContentResolver().query(lookupUri,new String[]{column}, null, null, null);
             String[] columns = cursor.getColumnNames();
             for(String name : columns){
                 Log.d("COLUMN_NAME", name);
             }
            try {
                if (cursor != null&&cursor.moveToFirst())
                    contact_name = cursor.getString(cursor.getColumnIndexOrThrow(column));
            }finally {
                if (cursor != null)
                    cursor.close();
            }
        }catch(Exception e){
            System.out.println("Could not locate contact for number "+number);
        }
        return contact_name!=null?contact_name:"";
    }

    /**
     * Keeps only digits and plus signs, so "+53 (5) 123-4567" becomes "+5351234567".
     */
    private static String format_recipient(String receiver){
        receiver  = receiver.replaceAll("[^0-9\\+]", "");
        return receiver;
    }

    /**
     * Walks every phone row in provider order and returns the first number whose stripped form
     * ends with phoneNumber. For example, "1234567" matches a stored "+53 5 1234567", which is
     * returned as "+5351234567". Returns null when no row matches. Each call scans the whole
     * address book.
     */
    static String find_from_contact_list(Context context,String phoneNumber){
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,null,null, null);
        String found_phone = null;
        while (phones.moveToNext()){
            String unformatted_phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String formatted_phone = format_recipient(unformatted_phone);
            if(formatted_phone.endsWith(phoneNumber)){
                found_phone = formatted_phone;
                break;
            }
        }
        phones.close();
        return found_phone;
    }

    void editContact(Context context, long id){
        Intent intent = new Intent(Intent.ACTION_VIEW );
        intent.setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
        context.startActivity(intent);
    }

    /**
     * The number is stored exactly as given, without stripping. The insert runs only on API 24 and
     * later; on older releases the method does nothing.
     */
    void blockNumber(Context context,String number){
        ContentValues blockValues = new ContentValues();
        blockValues.put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, number);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            context.getContentResolver().insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, blockValues);
    }


}
