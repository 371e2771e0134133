/*
 * Holds one shirt order: buyer, address, size, quantity and chosen card. Each screen of the order
 * fills in its part and passes the object on inside an intent. The Parcel constructor reads the
 * fields in exactly the order writeToParcel writes them. The platform calls CREATOR to rebuild the
 * object on the receiving screen.
 */
package co.rennozo.models;

import android.location.Address;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One shirt order as it is filled in across the details, address and payment screens. Parcelable
 * so it travels between them in an intent.
 */
public class ShirtPurchase implements Parcelable {
    private String name;
    private String email;
    /**
     * A platform Address, itself Parcelable, written nested inside this parcel.
     */
    private Address address;
    /**
     * The address id sent back by the server; 0 until one is set.
     */
    private int addressId;
    private String shirtSize;
    private int quantity;
    /**
     * Either a payment token for a new card or an id kept from an earlier order.
     */
    private String cardId;

    public ShirtPurchase() {
    }

    private ShirtPurchase(Parcel in) {
        name = in.readString();
        email = in.readString();
        // Reading the nested Address needs a class loader that knows its class.
        address = in.readParcelable(Address.class.getClassLoader());
        addressId = in.readInt();
        shirtSize = in.readString();
        quantity = in.readInt();
        cardId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the Parcel constructor field for field, or later fields are
        // read from the wrong place.
        out.writeString(name);
        out.writeString(email);
        out.writeParcelable(address, flags);
        out.writeInt(addressId);
        out.writeString(shirtSize);
        out.writeInt(quantity);
        out.writeString(cardId);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no contents flag is set.
        return 0;
    }

    public static final Creator<ShirtPurchase> CREATOR = new Creator<ShirtPurchase>() {
        @Override
        public ShirtPurchase createFromParcel(Parcel in) {
            return new ShirtPurchase(in);
        }

        @Override
        public ShirtPurchase[] newArray(int size) {
            return new ShirtPurchase[size];
        }
    };

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getEmail() { return email; }

    public void setEmail(String email) { this.email = email; }

    public Address getAddress() { return address; }

    public void setAddress(Address address) { this.address = address; }

    public int getAddressId() { return addressId; }

    public void setAddressId(int addressId) { this.addressId = addressId; }

    public String getShirtSize() { return shirtSize; }

    public void setShirtSize(String shirtSize) { this.shirtSize = shirtSize; }

    public int getQuantity() { return quantity; }

    public void setQuantity(int quantity) { this.quantity = quantity; }

    public String getCardId() { return cardId; }

    public void setCardId(String cardId) { this.cardId = cardId; }
}
