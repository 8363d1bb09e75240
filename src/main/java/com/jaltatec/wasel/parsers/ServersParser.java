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
  private static final String LOADED = "loaded";

  /** This class is not instantiable */
  private ServersParser() {}

  private static final String tag = ServersParser.class.getSimpleName();

  public static ArrayList<Server> parse(String data) throws JSONException {
    ArrayList<Server> result = new ArrayList<>();
    JSONArray mArr = new JSONArray(data);
    int serversCount = mArr.length();
    for (int i = 0; i < serversCount; i++) {
      boolean serverIsHidden = mArr.getJSONObject(i).getInt(HIDE) != 0;
      if (!serverIsHidden) {
        boolean serverIsPrivate = mArr.getJSONObject(i).getInt(VIP) == 0;
        Server server =
            new Server(
                0,
                0,
                serverIsHidden,
                serverIsPrivate,
                null,
                null,
                null,
                mArr.getJSONObject(i).getString(NAME),
                mArr.getJSONObject(i).getString(ADDRESS),
                mArr.getJSONObject(i).getString(DRIVER),
                mArr.getJSONObject(i).getString(PROTO),
                mArr.getJSONObject(i).getInt(LOADED),
                "",
                "",
                0,
                "",
                null);
        result.add(server);
      }
    }
    return result;
  }
}
