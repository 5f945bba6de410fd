/*
 * Sorts incoming SMS bodies into two kinds. A body that contains "|" and comes from an address not
 * starting with "+53" is a Ditu message; anything else is a plain SMS. A Ditu body is first parsed
 * as JSON, and its "act" field selects login verification, media handling or sticker handling. If
 * parsing fails, the body is split on "|" into a leading verb and a trailing number. Results reach
 * the UI as broadcasts limited to this package, usually sent on two channels, and as
 * notifications. parse_incoming_message, display_notification and store_incoming_message each
 * repeat the same Ditu test on their own.
 */
package com.alvarex.ditucuba;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class DituParser {
    private Context ctx;
    /**
     * Writes plain SMS into the inbox and resolves the thread id that the SMS notification needs.
     */
    private SMSHandler smsHandler;

    DituParser(Context context) {
       this.ctx = context;
       this.smsHandler = new SMSHandler(context);
    }

    void parse_incoming_message(String address, String body) {
        String ditu_flag = "|";
        // For example, "hola|5551234" from "+15551234" takes the Ditu path. The same text from
        // "+5355512345" is stored as an ordinary SMS.
        if(body.contains(ditu_flag) && !address.startsWith("+53")) {
            // The tokens are computed before the JSON attempt. For "hola|5551234", verb is "hola"
            // and number is "5551234".
            String[] tokens = body.split("\\|");
            String verb = tokens[0];
            String number = tokens[tokens.length - 1];
            try {
                //DITU json RESPONSE
                JSONObject json_msg = new JSONObject(body);
                String response_verb = json_msg.getString("act");
                switch (response_verb) {
                    case "login":
                        verify_login(this.ctx,json_msg);
                        break;
                    case "media":
                        handle_media_message(this.ctx,json_msg);
                        break;
                    case "sticker":
                        handle_sticker(this.ctx,json_msg);
                        break;
                }
            } catch (JSONException e) {
                // The verb is broadcast as the message body and the last token as the digits.
                handle_ditu_text_message(address,verb,number);
            }
        }else{
            //NORMAL SMS
            String now_ts = String.valueOf(System.currentTimeMillis());
            // Plain SMS is stored in the "inbox" box, stamped with the current epoch milliseconds
            // as a string.
            this.smsHandler.store_sms(address, body, "0", now_ts,"inbox","1");
            String contact_name = ContactHandler.get_contact_info(this.ctx,address,"display_name");
            // Uses the raw address when the contacts lookup yields an empty string.
            String display_name = contact_name.equals("")?address:contact_name;
            long thread_id = this.smsHandler.getOrCreateThreadIdInternal(address);
            Notifyer.show_sms_notification(this.ctx,display_name,body,thread_id,address);

            // setPackage keeps this broadcast inside the app, so only the app's own receivers see
            // the SMS text.
            Intent intent = new Intent("com.alvarex.ditucubacuba.event_channel_sms_receive");
            intent.putExtra("event","received_sms");
            intent.putExtra("type","sms");
            intent.putExtra("body",body);
            intent.putExtra("address",address);
            intent.setPackage(this.ctx.getPackageName());
            this.ctx.sendBroadcast(intent);
        }
    }

    /**
     * Shows a notification for a Ditu message without broadcasting it. A JSON "resp" reads its
     * fields but shows nothing. Media and stickers show a fixed preview line. Non-JSON text shows
     * the verb.
     */
    void display_notification(String address, String body) {
        String ditu_flag = "|";
        if(body.contains(ditu_flag) && !address.startsWith("+53")) {
            String[] tokens = body.split("\\|");
            String verb = tokens[0];
            String number = tokens[tokens.length - 1];
            // Drops everything after a backtick in the verb, so "hola`x|5551234" previews as
            // "hola".
            if(verb.contains("`"))
                verb = verb.split("`")[0];
            try {
                //DITU json RESPONSE
                JSONObject json_msg = new JSONObject(body);
                String response_verb = json_msg.getString("act");
                switch (response_verb) {
                    case "resp":
                        String msg = json_msg.getString("msg");
                        String resp = json_msg.getString("rsp");
                        break;
                    case "media":
                        String tp = json_msg.getString("tpe");
                        String sender = json_msg.getString("sdr");
                        // The name is looked up only when the sender suffix-matches a stored
                        // number. Otherwise "Contacto desconocido" is shown and "desconocido" is
                        // passed as the phone.
                        String found_phone = ContactHandler.find_from_contact_list(ctx,sender);
                        String name = found_phone!=null?ContactHandler.get_contact_info(this.ctx,sender,"display_name"):"Contacto desconocido";
                        String preview = tp.equals("ditu/audio")||tp.equals("audio")?"Mensaje de audio recibido...":"Imagen recibida...";
                        // The notification id comes from the sender's last three characters with
                        // any "+" removed. For example, "+5351234567" gives 567, so senders
                        // sharing those digits share one id.
                        int id = Integer.parseInt(sender.substring(Math.max(0, sender.length()-3)).replace("+",""));
                        found_phone = found_phone==null?"desconocido":found_phone;
                        Notifyer.show_ditu_notification(ctx,name,preview,id,found_phone);
                        break;

                    case "sticker":
                        String r_sender = json_msg.getString("sdr");
                        String r_found_phone = ContactHandler.find_from_contact_list(ctx,r_sender);
                        String r_name = r_found_phone!=null?ContactHandler.get_contact_info(this.ctx,r_sender,"display_name"):"Contacto desconocido";
                        String r_preview = "Sticker recibido..." ;
                        // Derives the id the same way as for media, e.g. "+5351234567" gives 567.
                        int r_id = Integer.parseInt(r_sender.substring(Math.max(0, r_sender.length()-3)).replace("+",""));
                        r_found_phone = r_found_phone==null?"desconocido":r_found_phone;
                        Notifyer.show_ditu_notification(ctx,r_name,r_preview,r_id,r_found_phone);
                        break;
                }
            } catch (JSONException e) {
                String found_phone = ContactHandler.find_from_contact_list(ctx,number);
                String name = found_phone!=null?ContactHandler.get_contact_info(this.ctx,number,"display_name"):"Contacto desconocido";
                found_phone = found_phone==null?"desconocido":found_phone;
                // Here the whole trailing token becomes the id, e.g. "5551234" gives 5551234.
                int id = Integer.parseInt(number);
                Notifyer.show_ditu_notification(ctx,name,verb,id,found_phone);
            }
        }
    }

    /**
     * Appends the raw Ditu body to the list kept by Storator, starting a new list when
     * retrieve_message returns null. The whole list is read and written back on every call.
     */
    void store_incoming_message(String address, String body) {
        String ditu_flag = "|";
        if(body.contains(ditu_flag) && !address.startsWith("+53")) {
            Storator store = new Storator(this.ctx);
            List<String> ditu_messages = new ArrayList<>();
            List<String> unserialized = store.retrieve_message();
            if(unserialized!=null)
                ditu_messages = unserialized;
            ditu_messages.add(body);
            store.store_message(ditu_messages);
        }
    }

    void launches_activity(Context context){
        Intent launchApp = new Intent();
        launchApp.setClassName("com.alvarex.ditucuba","com.alvarex.ditucuba.MainActivity");
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing MainActivity instead
        // of stacking a new copy.
        launchApp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(launchApp);
    }

    /**
     * Marks the app verified only when the response "uid" equals the uuid saved in Prefs; a
     * mismatch changes nothing. A missing "uid" throws back to parse_incoming_message, which then
     * treats the body as text.
     */
    private void verify_login(Context context, JSONObject json_msg)throws JSONException{
        String sent_uuid =  json_msg.getString("uid");
        String app_uuid = Prefs.read_string(context,"uuid");
        if(sent_uuid.equals(app_uuid)){
            Prefs.store_boolean(context,"appIsVerified",true);
            Prefs.store_boolean(context,"'ditu_mode'",true);
            Intent tmp_intent = new Intent("com.alvarex.ditucubacuba.event_channel_ditu_receive");
            tmp_intent.putExtra("event","app_verified");
            tmp_intent.setPackage(context.getPackageName());
            context.sendBroadcast(tmp_intent);
            Notifyer.show_notification(context,"CUENTA VERIFICADA","Ya puede enviar mensajes with Dit\u00fa.","777777","777");
        }
    }

    /**
     * Sends the same payload on the general Ditu channel and on the in-message channel, so
     * listeners on either one receive it.
     */
    private void handle_ditu_text_message(String address,String body,String digits){
        Intent intent = new Intent("com.alvarex.ditucubacuba.event_channel_ditu_receive");
        intent.putExtra("event","received_ditu_message");
        intent.putExtra("type","ditu/text");
        intent.putExtra("body",body);
        intent.putExtra("digits", digits);
        intent.setPackage(this.ctx.getPackageName());
        this.ctx.sendBroadcast(intent);

        Intent intent2 = new Intent("com.alvarex.ditucubacuba.event_channel_ditu_receive_in_message");
        intent2.putExtra("event","received_ditu_message");
        intent2.putExtra("type","ditu/text");
        intent2.putExtra("body",body);
        intent2.putExtra("digits", digits);
        intent2.setPackage(this.ctx.getPackageName());
        this.ctx.sendBroadcast(intent2);
    }

    /**
     * Forwards only the four listed types; any other "tpe" produces no broadcast. "sub", "sdr" and
     * "sze" must all be present, otherwise JSONException reaches the caller.
     */
    private void handle_media_message(Context context, JSONObject json_msg) throws JSONException{
        String tp = json_msg.getString("tpe");
        if(tp.equals("ditu/image")||tp.equals("image")||tp.equals("ditu/audio")||tp.equals("audio")) {
            String subject = json_msg.getString("sub");
            String sender = json_msg.getString("sdr");
            String size = json_msg.getString("sze");
            Intent intent = new Intent("com.alvarex.ditucubacuba.event_channel_ditu_receive");
            intent.putExtra("event", "received_ditu_media");
            intent.putExtra("type", tp);
            intent.putExtra("subject", subject);
            intent.putExtra("sender", sender);
            intent.putExtra("size", size);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);

            Intent intent2 = new Intent("com.alvarex.ditucubacuba.event_channel_ditu_receive_in_message");
            intent2.putExtra("event", "received_ditu_media");
            intent2.putExtra("type", tp);
            intent2.putExtra("subject", subject);
            intent2.putExtra("sender", sender);
            intent2.putExtra("size", size);
            intent2.setPackage(context.getPackageName());
            context.sendBroadcast(intent2);
        }
    }

    /**
     * Forwards the sticker value and its sender on both channels, the same way as media.
     */
    private void handle_sticker(Context context,JSONObject json_msg)throws JSONException{
        String stk = json_msg.getString("stk");
        String sender = json_msg.getString("sdr");
        Intent intent = new Intent("com.alvarex.ditucubacuba.event_channel_ditu_receive");
        intent.putExtra("event","received_sticker");
        intent.putExtra("sticker",stk);
        intent.putExtra("sender",sender);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);

        Intent intent2 = new Intent("com.alvarex.ditucubacuba.event_channel_ditu_receive_in_message");
        intent2.putExtra("event","received_sticker");
        intent2.putExtra("sticker",stk);
        intent2.putExtra("sender",sender);
        intent2.setPackage(context.getPackageName());
        context.sendBroadcast(intent2);
    }
}
