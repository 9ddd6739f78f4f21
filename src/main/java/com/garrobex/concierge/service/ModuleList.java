/*
 * Reads a JSON module list from the app's assets and flattens it into a Bundle of string keys.
 * load opens modulelist.json and passes the stream to parseStream, which reads the text, sets
 * createdDate and commonInfrastructure, and appends one Infrastructure per entry of
 * other-infrastructures, each built by parseInfrastructure. toBundle reads those fields, so it
 * needs an earlier parse that set commonInfrastructure. JSON and read errors are printed, not
 * thrown, so a bad file leaves fields null or lists partly filled.
 */
package com.garrobex.concierge.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ModuleList {
    private static class Infrastructure {
        String artifact;
        String packageName;
        String publicName;
        ArrayList<String> modules=new ArrayList<String>();
    }

    String createdDate;
    Infrastructure commonInfrastructure;
    ArrayList<Infrastructure> otherInfrastructures=new ArrayList<Infrastructure>();

    /**
     * Keys are read in order, so a JSONException keeps whatever was set before the failing key;
     * for example, a missing "public-name" leaves artifact and packageName set, publicName null
     * and modules empty, and the object is still returned.
     */
    private Infrastructure parseInfrastructure(JSONObject jsonObject) {
        Infrastructure infrastructure=new Infrastructure();

        try {
            infrastructure.artifact=jsonObject.getString("artifact");
            infrastructure.packageName=jsonObject.getString("package");
            infrastructure.publicName=jsonObject.getString("public-name");

            JSONArray modulesArray=jsonObject.getJSONArray("modules");

            for (int i=0; i<modulesArray.length(); i++) {
                infrastructure.modules.add(modulesArray.getString(i));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return infrastructure;
    }

    void load(Context context) {
        if (context==null) {
            throw new IllegalArgumentException("Argument 'context' cannot be null");
        }

        AssetManager assetManager=context.getAssets();

        try {
            parseStream(assetManager.open("modulelist.json"));
        }
        catch (IOException e) {
            throw new IllegalArgumentException("Unable to open module list",e);
        }
    }

    /**
     * Each call appends to otherInfrastructures rather than replacing it, so parsing twice gives
     * duplicate entries, while createdDate and commonInfrastructure are overwritten when those
     * keys parse.
     */
    void parseStream(InputStream inputStream) {
        StringBuilder stringBuilder=new StringBuilder();
        BufferedReader br=null;

        try {
            br=new BufferedReader(new InputStreamReader(inputStream));
            String line;

            // readLine strips line breaks, so the lines are joined with none; JSON does not need
            // them, because its strings cannot hold raw newlines.
            while ((line=br.readLine())!=null)   {
                stringBuilder.append(line);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (br!=null) {
                try {
                    br.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            JSONObject jsonObject=new JSONObject(stringBuilder.toString());

            // Get the created date
            createdDate=jsonObject.getString("created");

            // Get the common infrastructure module details
            commonInfrastructure=parseInfrastructure(jsonObject.getJSONObject("common-infrastructure"));

            // Get the other infrastructure module details
            JSONArray otherInfrastructuresArray=jsonObject.getJSONArray("other-infrastructures");
            for (int i=0; i<otherInfrastructuresArray.length();i++) {
                otherInfrastructures.add(parseInfrastructure(otherInfrastructuresArray.getJSONObject(i)));
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Keys are built from artifact names: an artifact "core" yields "core.package",
     * "core.public-name" and "core.modules", while "commonInfrastructure" and
     * "otherInfrastructures" list which artifacts exist. Two infrastructures with the same
     * artifact share keys, so the one written later wins.
     */
    Bundle toBundle() {
        Bundle result=new Bundle();

        result.putString("createdDate",createdDate);

        // Throws NullPointerException if commonInfrastructure was never set, for example when no
        // parse has run or the common-infrastructure key was missing.
        result.putString("commonInfrastructure",commonInfrastructure.artifact);
        ArrayList<String> otherInfrastructureArtifacts=new ArrayList<String>();
        for (Infrastructure infrastructure:otherInfrastructures) {
            otherInfrastructureArtifacts.add(infrastructure.artifact);
        }
        result.putStringArrayList("otherInfrastructures",otherInfrastructureArtifacts);

        result.putString(commonInfrastructure.artifact+".package",commonInfrastructure.packageName);
        result.putString(commonInfrastructure.artifact+".public-name",commonInfrastructure.publicName);
        result.putStringArrayList(commonInfrastructure.artifact+".modules",commonInfrastructure.modules);

        for (Infrastructure infrastructure:otherInfrastructures) {
            result.putString(infrastructure.artifact+".package",infrastructure.packageName);
            result.putString(infrastructure.artifact+".public-name",infrastructure.publicName);
            result.putStringArrayList(infrastructure.artifact+".modules",infrastructure.modules);
        }

        return result;
    }
}
