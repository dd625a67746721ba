/*
 * Command-line demo that prints the lookup for the first latitude and longitude arguments. It then
 * pairs up all the arguments as "lat__lon" strings, serializes and hex-encodes that list, and
 * prints the batch answer.
 */
package org.peldavel.quality;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.apache.commons.codec.binary.Hex;

public class Example {
    public static void main(String[] args) throws IOException {
        CoordinatesKD coordinates = CoordinatesKD.getInstance();
        System.out.println(coordinates.checkLatitudeLongitude(
                Double.valueOf(args[0]), Double.valueOf(args[1])));

        ArrayList<String> coordinatesList = new ArrayList<String>();
        // A trailing unpaired argument is dropped, because the loop needs i + 1 to be in range.
        for (int i = 0; i + 1 < args.length; i += 2)
            coordinatesList.add(args[i] + "__" + args[i + 1]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(out);
        oos.writeObject(coordinatesList);
        oos.close();
        System.out.println(coordinates.checkCoords(Hex.encodeHexString(out.toByteArray())));
    }
}
