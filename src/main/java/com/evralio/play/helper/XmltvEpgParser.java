/*
 * Reads an XMLTV guide string with a pull parser and stores one EpgProgramRealm row per programme
 * element in the default Realm. All earlier rows are replaced in the same transaction. The start
 * and stop attributes become epoch milliseconds and device-local "HH:mm" labels through the two
 * private helpers, and the title and desc child elements supply the text. The per-programme state
 * is reset at every programme start and end tag, so values never carry over from one entry to the
 * next.
 */
package com.evralio.play.helper;

import android.util.Log;
import android.util.Xml;

import com.evralio.play.models.EpgProgramRealm;

import io.realm.Realm;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;

public final class XmltvEpgParser {

    private static String TAG = "XmltvEpgParser";

    /**
     * The formats are tried in order: first the one with a numeric offset after a space, then the
     * bare timestamp.
     */
    private static final SimpleDateFormat[] XML_FORMATS = new SimpleDateFormat[]{
            new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US),
            new SimpleDateFormat("yyyyMMddHHmmss", Locale.US)
    };

    private XmltvEpgParser() {}

    // ===== Parse XMLTV "start/stop" -> epoch millis =====
    private static long parseXmltvToEpochMs(String raw) {
        if (raw == null) return 0L;
        raw = raw.trim();
        if (raw.isEmpty()) return 0L;

        for (SimpleDateFormat fmt : XML_FORMATS) {
            try {
                boolean hasOffsetInFormat = fmt.toPattern().contains(" Z");
                // An offset counts as present if the string contains a "+" anywhere or a space
                // followed by "-". A value ending in " +0200" therefore uses the first format, and
                // 12:00 in the string becomes 10:00 UTC.
                boolean hasOffsetInString = raw.contains("+") || raw.matches(".*\\s-\\d{4}$") || raw.contains(" -");
                if (hasOffsetInFormat && !hasOffsetInString) continue;

                // The bare format is read as UTC. With the offset format, the offset parsed from
                // the string decides the instant.
                fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
                // A failed parse falls through to the next format. If no format parses the value,
                // the result is 0.
                return fmt.parse(raw).getTime();
            } catch (Exception ignored) {
            }
        }
        return 0L;
    }

    // ===== epoch millis -> "HH:mm" (horário local do device) =====
    private static String toHHmmLocal(long epochMs) {
        // An unparsed time (0) gives an empty label rather than a formatted epoch time.
        if (epochMs <= 0) return "";
        SimpleDateFormat out = new SimpleDateFormat("HH:mm", Locale.getDefault());
        out.setTimeZone(TimeZone.getDefault());
        return out.format(epochMs);
    }

    private static String readText(XmlPullParser p) throws Exception {
        String result = "";
        // For an empty element the next event is its end tag, so the method returns "" and leaves
        // the parser on that tag. With text, nextTag moves to the end tag and throws if other
        // markup follows, which aborts the whole transaction.
        if (p.next() == XmlPullParser.TEXT) {
            result = p.getText();
            p.nextTag();
        }
        return result == null ? "" : result.trim();
    }

    /**
     * Faz parsing do XMLTV e salva no Realm, substituindo os programas anteriores.
     */
    public static void parseAndSaveToRealm(String xmlStr) {
        // Null or blank input returns at once and leaves the stored programmes untouched.
        if (xmlStr == null || xmlStr.trim().isEmpty()) return;

        Realm realm = null;
        try {
            realm = Realm.getDefaultInstance();

            // executeTransaction abre a transação e a confirma ao final do bloco.
            realm.executeTransaction(r -> {
                // Errors are logged and rethrown, so the transaction is cancelled and the old rows
                // stay.
                try {
                    // Limpa o cache antigo para não ocupar espaço atoa
                    r.delete(EpgProgramRealm.class);

                    XmlPullParser p = Xml.newPullParser();
                    // With namespace processing off, getName returns tag names as written, prefix
                    // included, so only unprefixed names match below.
                    p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    p.setInput(new StringReader(xmlStr));

                    int event = p.getEventType();

                    String channelId = null;
                    String startRaw = null;
                    String stopRaw = null;
                    String title = "";
                    String desc = "";

                    while (event != XmlPullParser.END_DOCUMENT) {
                        if (event == XmlPullParser.START_TAG) {
                            String tag = p.getName();
                            if ("programme".equals(tag)) {
                                channelId = p.getAttributeValue(null, "channel");
                                startRaw = p.getAttributeValue(null, "start");
                                stopRaw = p.getAttributeValue(null, "stop");
                                title = "";
                                desc = "";
                            } else if ("title".equals(tag)) {
                                // A title or desc read before the next programme tag is discarded,
                                // because that start tag resets both.
                                title = readText(p);
                            } else if ("desc".equals(tag)) {
                                desc = readText(p);
                            }
                        } else if (event == XmlPullParser.END_TAG) {
                            String tag = p.getName();
                            if ("programme".equals(tag)) {
                                // Programmes without a non-blank channel attribute are dropped,
                                // but the state below is still reset.
                                if (channelId != null && !channelId.trim().isEmpty()) {
                                    long stMs = parseXmltvToEpochMs(startRaw);
                                    long enMs = parseXmltvToEpochMs(stopRaw);

                                    String stStr = toHHmmLocal(stMs);
                                    String enStr = toHHmmLocal(enMs);

                                    // A random UUID primary key means rows never collide, so
                                    // duplicate programmes in the feed become separate rows.
                                    EpgProgramRealm row = r.createObject(EpgProgramRealm.class, UUID.randomUUID().toString());
                                    row.setChannelId(channelId);
                                    row.setTitle(title != null ? title : "");
                                    row.setDesc(desc != null ? desc : "");
                                    row.setStartEpoch(stMs);
                                    row.setEndEpoch(enMs);
                                    row.setStartStr(stStr);
                                    row.setEndStr(enStr);
                                }
                                channelId = null;
                                startRaw = null;
                                stopRaw = null;
                                title = "";
                                desc = "";
                            }
                        }
                        event = p.next();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Erro durante parsing XMLTV para Realm", e);
                    throw new RuntimeException(e);
                }
            });

        } catch (Exception e) {
            // Parse errors rethrown from the transaction are caught and logged here too, so they
            // do not reach the caller.
            Log.e(TAG, "Erro ao abrir instância do Realm", e);
        } finally {
            // Sempre fecha a instância do Realm
            if (realm != null && !realm.isClosed()) {
                realm.close();
            }
        }
    }
}
