/*
 * Reads a text file of lines in the form name,left,top,right,bottom and groups the rectangles by
 * name in file order. Any error, including a malformed line, is caught and printed, and the table
 * built so far is returned. A caller therefore cannot tell a partial result from a complete one.
 */
package by.fenteto.multitouchopengl;

import android.graphics.Rect;

import com.dorvifen.util.StreamUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Hashtable;

public class PanelAnalyzer {
    public static Hashtable<String, ArrayList<Rect>> getPanel(String filename) {
        Hashtable<String, ArrayList<Rect>> allRects = new Hashtable<String, ArrayList<Rect>>();
        FileInputStream fstream = null;
        try {
            fstream = new FileInputStream(filename);
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String strLine;
            while ((strLine = br.readLine()) != null) {
                // A blank line splits into one empty value and ends parsing. split also drops
                // trailing empty fields, so a line ending in a comma counts as four values.
                String[] strArray = strLine.split(",");
                if (strArray.length != 5) {
                    throw new InvalidParameterException("There must be five values, separated by ',', but " + strArray.length + "found! Check format of file.");
                }
                String imageName = strArray[0];
                Rect rect = new Rect();
                // parseInt does not trim, so spaces around a number also end parsing.
                rect.left = Integer.parseInt(strArray[1]);
                rect.top = Integer.parseInt(strArray[2]);
                rect.right = Integer.parseInt(strArray[3]);
                rect.bottom = Integer.parseInt(strArray[4]);
                // A repeated name appends to the same list; put changes the table only when the
                // list is new.
                ArrayList<Rect> rects = allRects.get(imageName);
                if (rects == null) {
                    rects = new ArrayList<Rect>();
                }
                rects.add(rect);
                allRects.put(imageName, rects);
            }
            in.close();
        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        } finally {
            // The file is closed after a bad line too.
            if (fstream != null) {
                StreamUtils.closeSilent(fstream);
            }
        }
        return allRects;
    }
}
