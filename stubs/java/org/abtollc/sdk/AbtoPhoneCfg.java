// Stand-in for the SIP SDK the app imports; SIP is handed to JAIN-SIP.
package org.abtollc.sdk;

import org.abtollc.utils.codec.Codec;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class AbtoPhoneCfg {

    public enum SignalingTransportType { UDP }

    /** One account as added: domain is "host" or "host:port". The phone keeps its REGISTER state here. */
    public static class Account {
        final long id;
        final String domain;
        final String user;
        String password;
        String authId;
        String displayName;
        int expires;
        String registerCallId;
        long registerCSeq;
        TimerTask refresh;

        Account(long id, String domain, String user) {
            this.id = id;
            this.domain = domain;
            this.user = user;
        }

        public String getSipDomain() {
            return domain;
        }

        String host() {
            int colon = domain.lastIndexOf(':');
            return colon > 0 ? domain.substring(0, colon) : domain;
        }
    }

    private final Map<Codec, Short> codecPriority = new EnumMap<>(Codec.class);
    private final Map<String, Long> ids = new HashMap<>();
    private final Map<Long, Account> accounts = new LinkedHashMap<>();
    private long nextId = 1;
    private String userAgent = "";
    private int sipPort = 5060;
    private int registerTimeout = 300;
    private int keepAliveInterval;
    private String ringtone = android.provider.Settings.System.DEFAULT_RINGTONE_URI.toString();
    private int soundClockRate = 8000;

    public synchronized void setCodecPriority(Codec codec, short priority) {
        codecPriority.put(codec, priority);
    }

    /** The codecs offered in SDP: priority above 0, highest first. */
    synchronized List<Codec> enabledCodecs() {
        List<Codec> list = new ArrayList<>();
        for (Map.Entry<Codec, Short> e : codecPriority.entrySet()) {
            if (e.getValue() > 0) {
                int i = 0;
                while (i < list.size() && codecPriority.get(list.get(i)) >= e.getValue()) {
                    i++;
                }
                list.add(i, e.getKey());
            }
        }
        return list;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    String getUserAgent() {
        return userAgent;
    }

    public void setSipPort(int port) {
        sipPort = port;
    }

    int getSipPort() {
        return sipPort;
    }

    public void setRegisterTimeout(int seconds) {
        registerTimeout = seconds;
    }

    public void setKeepAliveInterval(SignalingTransportType transport, int interval) {
        keepAliveInterval = interval;
    }

    public SignalingTransportType getSignalingTransport() {
        return SignalingTransportType.UDP;
    }

    public String getRingtone() {
        return ringtone;
    }

    public void setRingtone(String ringtone) {
        this.ringtone = ringtone;
    }

    /**
     * The same user at the same domain gets back the id it had before, with the credentials given
     * now. proxy and the publish flag are not used by the stand-in.
     */
    public synchronized long addAccount(String domain, String proxy, String user, String password, String authId,
                                        String displayName, int expires, boolean publish, boolean isDefault) {
        String key = user + "@" + domain;
        Long id = ids.get(key);
        if (id == null) {
            id = nextId++;
            ids.put(key, id);
        }
        Account account = accounts.get(id);
        if (account == null) {
            account = new Account(id, domain, user);
            accounts.put(id, account);
        }
        account.password = password;
        account.authId = authId == null || authId.isEmpty() ? user : authId;
        account.displayName = displayName;
        account.expires = expires > 0 ? expires : registerTimeout;
        return id;
    }

    public synchronized Account getAccount(long id) {
        return accounts.get(id);
    }

    synchronized List<Account> accountList() {
        return new ArrayList<>(accounts.values());
    }

    synchronized List<Long> accountIds() {
        return new ArrayList<>(accounts.keySet());
    }

    synchronized Account removeAccount(long id) {
        return accounts.remove(id);
    }

    public int getSoundClockRate() {
        return soundClockRate;
    }

    public void setSoundClockRate(int rate) {
        soundClockRate = rate;
    }

    public void onDestroy() {
    }
}
