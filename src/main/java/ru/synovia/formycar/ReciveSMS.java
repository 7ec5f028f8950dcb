/*
 * Listens for the SMS Retriever broadcast and rebroadcasts a found password to this app's screens.
 * It checks the action, the extras, a success status and a non-null message before it looks for a
 * password.
 */
package ru.synovia.formycar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Takes the password out of an SMS that the SMS Retriever delivers and hands it to the open
 * screen as BROADCAST_ACTION with PASSWORD.
 */
public class ReciveSMS extends BroadcastReceiver {

    public static final String BROADCAST_ACTION = "ru.synovia.formycar.SMS_PASSWORD";
    public static final String PASSWORD = "password";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        // Other actions and an intent without extras are dropped at once, so the lookups below
        // always have a bundle.
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null)
            return;
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
        // A failed or timed-out retrieval carries no message, so nothing is sent.
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS || message == null)
            return;
        // The first run of four or more digits wins: in "12 34567" it is "34567".
        Matcher matcher = Pattern.compile("\\d{4,}").matcher(message);
        if (matcher.find())
            context.sendBroadcast(new Intent(BROADCAST_ACTION)
                    .putExtra(PASSWORD, matcher.group())
                    .setPackage(context.getPackageName()));
    }
}
