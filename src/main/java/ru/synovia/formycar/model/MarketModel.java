/*
 * Serializable seller profile: address, coordinates, contacts, terms, rating, specializations and
 * photos. The list fields start empty and logo starts as an empty string. photos is transient and
 * goes through writeObject and readObject, which write and read it after the default fields, in
 * the same order on both sides.
 */
package ru.synovia.formycar.model;

import androidx.core.util.Pair;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MarketModel implements Serializable {

    public int status;
    public int resellerId;
    public String name;
    public String city;
    public String street;
    public String building;
    public String email;
    public String site;
    public double gpsx;
    public double gpsy;
    public List<String> phones = new ArrayList<>();
    public String workConditions;
    public String workTime;
    public boolean hasExWorks;
    public List<String> skype = new ArrayList<>();
    public List<String> icq = new ArrayList<>();
    public String orderConditions;
    public String conditions;
    public boolean isDocumentsApproved;
    public boolean is4MCRecommended;
    public String regDate;
    public int buysCount;
    public List<String> specializations = new ArrayList<>();
    public int totalCount;
    public List<String> payMethods = new ArrayList<>();
    public int payType;

    public String logo = "";

    public double avgRating;

    /**
     * Pair is not Serializable, so each photo is written as its preview and full strings.
     */
    public transient List<Pair<String, String>> photos = new ArrayList<>();

    /**
     * Writes the count, then first and second of each pair; readObject relies on exactly this
     * layout, so the two methods must change together. E.g. two photos write 2, first, second,
     * first, second.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeInt(photos.size());
        for (Pair<String, String> photo : photos) {
            out.writeObject(photo.first);
            out.writeObject(photo.second);
        }
    }

    /**
     * Deserialization does not run the field initializers, so the transient photos would be null;
     * it is rebuilt here, and a count of 0 leaves it empty.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        photos = new ArrayList<>();
        // Java evaluates the constructor arguments left to right, so the first object read becomes
        // first and the second becomes second, matching the write order.
        for (int i = in.readInt(); i > 0; i--)
            photos.add(new Pair<>((String) in.readObject(), (String) in.readObject()));
    }

}
