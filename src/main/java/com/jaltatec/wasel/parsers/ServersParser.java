package com.jaltatec.wasel.parsers;

import com.jaltatec.wasel.pojo.Server;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/** Parses servers from json */
public class ServersParser {

  private static final String HIDE = "hide";
  private static final String VIP = "private";
  private static final String NAME = "name";
  private static final String DRIVER = "driver_type";
  private static final String PROTO = "proto";
  private static final String ADDRESS = "address";

  /** This class is not instantiable */
  private ServersParser() {}

  private static final String tag = ServersParser.class.getSimpleName();

  /**
   * Returns the visible servers in array order. Non-array input or a missing key throws
   * JSONException; an empty array gives an empty list.
   */
  public static ArrayList<Server> parse(String data) throws JSONException {
    ArrayList<Server> result = new ArrayList<>();
    JSONArray servers = new JSONArray(data);
    int serversCount = servers.length();
    for (int i = 0; i < serversCount; i++) {
      // Any non-zero "hide" value, 1 or -1 alike, skips the entry; only 0 keeps it.
      boolean serverIsHidden = servers.getJSONObject(i).getInt(HIDE) != 0;
      if (!serverIsHidden) {
        Server server = new Server();
        server.setName(servers.getJSONObject(i).getString(NAME));
        server.setAddress(servers.getJSONObject(i).getString(ADDRESS));
        server.setDriver(servers.getJSONObject(i).getString(DRIVER));
        server.setProtocol(servers.getJSONObject(i).getString(PROTO));
        server.setPrivateValue(servers.getJSONObject(i).getInt(VIP));
        result.add(server);
      }
    }
    return result;
  }
}
