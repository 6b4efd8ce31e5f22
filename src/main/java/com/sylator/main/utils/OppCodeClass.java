package com.sylator.main.utils;

import android.content.Context;
import android.net.Uri;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import io.reactivex.Observable;

/**
 * Loads the configuration of the stored operation code and configuration type from the
 * provisioning server.
 */
public class OppCodeClass {

    /**
     * Emits the server's message: "Success" once the SIP server's address, port and minInSec are
     * stored, or the reason the server refused. A failure to reach the server goes to onError.
     */
    public static Observable<String> loadData(Context context) {
        final Context appContext = context.getApplicationContext();
        return Observable.fromCallable(() -> {
            ZemSettings settings = new ZemSettings(appContext);
            String url = Uri.parse(settings.getProvisioningUrl()).buildUpon()
                    .appendQueryParameter("opcode", settings.getOppCode())
                    .appendQueryParameter("type", String.valueOf(settings.getConfigurationType()))
                    .build().toString();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            Document xml;
            try (InputStream in = connection.getInputStream()) {
                xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                connection.disconnect();
            }
            String message = text(xml, "message");
            if (message.equalsIgnoreCase("Success")) {
                settings.setSipIp(text(xml, "sipIp"));
                settings.setSipPort(text(xml, "sipPort"));
                settings.setMinInSec(text(xml, "minInSec"));
                settings.save();
            }
            return message;
        });
    }

    private static String text(Document xml, String tag) {
        NodeList nodes = xml.getElementsByTagName(tag);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : "";
    }
}
