/*
 * Builds a flat string map of settings from a JSON resource bundled with the app, layering nested
 * sections chosen by region, carrier and device model so that more specific sections override
 * broader ones. load parses the resource once. It then collects the matching sections on a stack,
 * most specific first, and pops them so the broadest is merged first and later puts overwrite it.
 * Every public instance method synchronizes on the instance, and loaded reports whether the map
 * has entries, which clear removes.
 */
package com.amazon.mp3.config;

import android.app.Application;
import android.os.Build;

import com.amazon.mp3.R;
import com.amazon.mp3.util.ConnectivityUtil;
import com.amazon.mp3.util.JsonUtil;

import java.util.HashMap;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LocalEndpoint implements Configuration.Endpoint
{
    private static final String CONFIG_STAGE = "prod";

    private Application mApplication;
    private HashMap<String, String> mKeyValueMap;
    private Region mRegion;
    private JSONObject mConfiguration;
    /**
     * Must be created after Configuration.initialize has set its instance, since getRegion throws
     * otherwise.
     */
    public LocalEndpoint(Application application)
    {
        mRegion = Configuration.getRegion();

        mApplication = application;
        mKeyValueMap = new HashMap<String, String>();
    }

    /**
     * Pop order runs from most general to most specific, so each more specific section's keys
     * overwrite earlier values.
     */
    private void applyConfiguration(Stack<JSONObject> configurationHierchy)
    {
        while (!configurationHierchy.empty())
        {
            mergeConfiguration(configurationHierchy.pop());
        }
    }

    /**
     * Walks a dotted key from full length down, dropping the last segment each step and pushing
     * each section found in the resource. For example, "config.R.C.M" checks itself, then
     * "config.R.C", "config.R" and "config", which leaves the most general section found on top.
     */
    private Stack<JSONObject> buildConfigurationHierarchy(String configurationKey)
    {
        String key = configurationKey;
        JSONObject obj = null;

        int index = -1;

        Stack<JSONObject> jsonStack = new Stack<JSONObject>();

        do
        {
            if(index != -1)
            {
                key = key.substring(0, index);
            }

            if((obj = getConfiguration(key)) != null)
                jsonStack.push(obj);

            index = key.lastIndexOf(".");


        }while(index > -1 );

        return jsonStack;
    }

    /**
     * Returns null when the key is absent or is not an object, since getJSONObject throws
     * JSONException in those cases.
     */
    private JSONObject getConfiguration(String configurationKey)
    {
        JSONObject obj = null;
        try
        {
            obj = mConfiguration.getJSONObject(configurationKey);
        }
        catch(JSONException jne)
        {
        }

        return obj;
    }

    public static String getStage()
    {
        return CONFIG_STAGE;
    }

    /**
     * Parses the resource only once per instance; clear leaves it cached, and a null parse result
     * is fatal.
     */
    private void loadConfigurationPropertiesFile()
    {
        if(mConfiguration == null)
        {
            mConfiguration = JsonUtil.loadFromResource(mApplication, R.raw.local_config);

            if (mConfiguration == null) {
                throw new RuntimeException("Unable to load configuration file!");
            }
        }
    }

    /**
     * Copies every top-level member as a string, so a nested object or array is stored as its JSON
     * text; an existing key is overwritten.
     */
    private void mergeConfiguration(JSONObject json)
    {
        JSONArray names = json.names();
        try
        {
            if(names != null)
            {
                for(int i = 0; i < names.length(); i++)
                {
                  String key = names.getString(i);
                  mKeyValueMap.put(key, json.get(key).toString());
                }
            }

        }
        catch (JSONException e)
        {
            throw new RuntimeException("Failed to merge configuration namespace!");
        }
    }

    private void reloadConfiguration()
    {
        String carrierName = ConnectivityUtil.getCarrierName();
        String regionName = mRegion.get();

        // Two candidate chains: one that includes the carrier and one that skips it.
        String fullKey = String.format("config.%s.%s.%s", regionName, carrierName, Build.MODEL);
        String simpleKey = String.format("config.%s.%s", regionName, Build.MODEL);

        Stack<JSONObject> configStack = buildConfigurationHierarchy(fullKey);

        // The full chain has four levels when every section exists. If any level is missing and
        // the carrier-less model section exists, that chain is used instead. For example, if only
        // "config" and "config.R" are found (size 2) and "config.R.M" exists, the result layers
        // config, config.R and config.R.M.
        if(configStack.size() < 4 && getConfiguration(simpleKey) != null)
        {
            configStack = buildConfigurationHierarchy(simpleKey);
        }

        applyConfiguration(configStack);
    }

    /**
     * Empties the map so that loaded returns false; the parsed resource stays cached for the next
     * load.
     */
    public void clear()
    {
         synchronized (this)
        {
            mKeyValueMap.clear();
        }
    }

    @Override
    public String getValue(String key)
    {
        synchronized (this)
        {
            return mKeyValueMap.get(key);
        }
    }

    /**
     * Merges onto the existing map without clearing it first.
     */
    public void load()
    {
        synchronized (this)
        {
            loadConfigurationPropertiesFile();
            reloadConfiguration();
        }
    }

    /**
     * If the matching sections have no members, the map stays empty and this remains false even
     * after load.
     */
    public boolean loaded()
    {
        synchronized (this)
        {
            return mKeyValueMap.size() != 0;
        }
    }
}
