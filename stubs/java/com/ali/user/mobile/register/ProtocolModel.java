// Stand-in for the login SDK's protocol model: only the members this app uses.
package com.ali.user.mobile.register;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProtocolModel {
    public String protocolTitle;
    public Map<String, String> protocolItems = new LinkedHashMap<>();
    public int protocolItemColor;
}
