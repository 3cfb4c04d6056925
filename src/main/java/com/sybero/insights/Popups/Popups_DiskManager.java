/*
 * Stores and locates popup sources under the app's external cache directory, in one folder per
 * project id. Questionnaires are a single <id>.json text file. Analysis and experiment popups
 * arrive as base64, are written as <id>.zip and unzipped into a sibling <id> folder, where an
 * index.html is later searched for. The lookup helpers scan the popups array of a Config_Project
 * in order. storePopupOnDisk and loadPopupFromDisk must agree on this layout, and isPopupOnDisk
 * relies on the loader returning an empty string when nothing is found.
 */
package com.sybero.insights.Popups;

import android.content.Context;
import android.util.Base64;

import com.sybero.insights.Config.Config_Project;
import com.sybero.insights.Debug.ErrorManager;
import com.sybero.insights.Functions;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class Popups_DiskManager {
    /**
     * The inner catch logs and skips a malformed entry so the scan goes on. The first entry whose
     * id matches wins, and null means none did.
     */
    public static JSONObject getPopupById(Context context,Config_Project configProject,long id) {
        try {
            for (int i = 0; i < configProject.popups.length(); i++)
                try {
                    if (configProject.popups.getJSONObject(i).getLong("id") == id) return configProject.popups.getJSONObject(i);
                }
                catch (JSONException e) { e.printStackTrace(); ErrorManager.log(context,"JSON Error",e); }
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(context,"Undefined Error",e); }

        return null;
    }

    /**
     * Same scan as getPopupById but by exact name; with duplicate names the earliest entry is
     * returned.
     */
    public static JSONObject getPopupByName(Context context,Config_Project configProject,String name) {
        try {
            for (int i = 0; i < configProject.popups.length(); i++)
                try {
                    if (configProject.popups.getJSONObject(i).getString("name").equals(name)) return configProject.popups.getJSONObject(i);
                }
                catch (JSONException e) { e.printStackTrace(); ErrorManager.log(context,"JSON Error",e); }
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(context,"Undefined Error",e); }

        return null;
    }

    /**
     * Returns false if the project folder can't be created, an existing file can't be deleted, or
     * writing or unzipping fails. A type other than the three known ones gets no suffix and an
     * empty file, yet still reports success.
     */
    public static boolean storePopupOnDisk(Context context,String type,long project_id,long _id,String savingEncoded) {
        boolean success = true;

        try {
            ErrorManager.log(context, "Success Store Popup " + _id, null);
            String fileSuffix = "";
            if (type.equals("questionnaire")) fileSuffix = ".json";
            else if (type.equals("analysis")) fileSuffix = ".zip";
            else if (type.equals("experiment")) fileSuffix = ".zip";

            // Example layout for project 5, analysis popup 42: <cache>/5/42.zip, unzipped into
            // <cache>/5/42/.
            File popupDir = new File(context.getApplicationContext().getExternalCacheDir(), "" + project_id);
            if (popupDir.exists() || popupDir.mkdirs()) {
                File file = new File(popupDir, _id + fileSuffix);
                if (!file.exists() || file.delete()) {
                    try (FileOutputStream f = new FileOutputStream(file)) {
                        if (type.equals("questionnaire")) {
                            f.write(savingEncoded.getBytes());
                        }
                        else if (type.equals("analysis") || type.equals("experiment")) {
                            // With exactly one comma only the text after it is decoded, e.g.
                            // "head,payload" decodes payload; with no comma, or more than one, the
                            // first piece is decoded.
                            String data[] = savingEncoded.split(",");
                            if (data.length == 2) f.write(Base64.decode(data[1], Base64.DEFAULT));
                            else f.write(Base64.decode(data[0], Base64.DEFAULT));
                        }
                        f.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorManager.log(context, "File Error", e);
                        success = false;
                    }

                    //additional steps if analysis has been downloaded
                    if (type.equals("analysis") || type.equals("experiment")) {
                        // Unzipping is attempted even if the write failed; success then stays
                        // false either way.
                        if (!Functions.unzip(context, file, new File(popupDir, "" + _id))) {//unzip the analysis
                            success = false;
                        }
                    }

                    ErrorManager.log(context, "Success Popup Stored " + _id, null);
                }
                else success = false;
            }
            else success = false;
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(context,"Undefined Error",e); success = false; }

        return success;
    }

    /**
     * Questionnaires return the file text, while analysis and experiment popups return the
     * absolute path of their index.html rather than content. Any other type, or any failure, gives
     * "".
     */
    public static String loadPopupFromDisk(Context context,String type,long project_id,long _id) {
        String source = "";

        try {
            String fileSuffix = "";
            if (type.equals("questionnaire")) fileSuffix = ".json";

            File popupDir = new File(context.getExternalCacheDir(), "" + project_id);
            File file = new File(popupDir, _id + fileSuffix);

            if (type.equals("questionnaire")) {
                FileInputStream fs = null;
                DataInputStream ds = null;
                BufferedReader br = null;
                try {
                    fs = new FileInputStream(file);
                    ds = new DataInputStream(fs);
                    br = new BufferedReader(new InputStreamReader(ds));
                    String line = "";
                    // readLine drops line breaks, so a three-line file comes back as one joined
                    // line.
                    while ((line = br.readLine()) != null) {
                        source += line;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    ErrorManager.log(context, "File Error", e);
                } finally {
                    try {
                        if (br != null) br.close();
                        if (ds != null) ds.close();
                        if (fs != null) fs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        ErrorManager.log(context, "File Error", e);
                    }
                }
            }
            else if (type.equals("analysis")) {
                source = findIndexFileInAnalysisFolder(context, new File(popupDir, "" + _id));
            }
            else if (type.equals("experiment")) {
                source = findIndexFileInAnalysisFolder(context, new File(popupDir, "" + _id));
            }
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(context,"Undefined Error",e); }

        return source;
    }

    /**
     * Depth-first search: the folder's own index.html wins; otherwise subfolders are searched in
     * listFiles order and the first hit is returned. Example: if <id>/ holds only dist/index.html,
     * that file's path is returned. A missing folder makes listFiles return null, the loop throws,
     * and "" comes back.
     */
    public static String findIndexFileInAnalysisFolder(Context context,File analysisFolder) { //returns the index html file in a given analysis folder
        String indexFile = "";

        try {
            File file = new File(analysisFolder, "index.html");
            if (file.exists()) return file.getAbsolutePath();

            File[] files = analysisFolder.listFiles();
            for (File f : files) {
                if (f.isDirectory()) {
                    String result = findIndexFileInAnalysisFolder(context, f);
                    if (!result.equals("")) {
                        indexFile = result;
                        break;
                    }
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); ErrorManager.log(context,"Undefined Error",e); }

        return indexFile;
    }
}
