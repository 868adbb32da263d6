/*
 * Checks how the JSON-backed models read loosely typed server data and how they survive a trip
 * through a Parcel. Each test feeds literal JSON, including nulls, strings that hold numbers,
 * missing keys and text that is not JSON at all. It then pins the defaults the getters fall back
 * to. Image and avatar names are expected back as full addresses under the server's public path,
 * in a folder chosen by the model and field they came from.
 */
package com.welrolor.mommedowns.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelsTest {

    /**
     * Taken from the mommedowns.server setting; each expected image address is this prefix plus a
     * folder and the file name.
     */
    private static final String BASE = System.getProperty("mommedowns.server") + "/mommedownapp/public/";

    /**
     * Writes the bean into a fresh Parcel and reads it back with the given creator, as Android
     * does when an object travels in an Intent extra.
     */
    private static <T extends Parcelable> T parcelled(T bean, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        bean.writeToParcel(parcel, 0);
        // Rewinds to the start before reading; without this the creator would read from the end of
        // what was written.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void jsonBeanReadsNumbersAsStringsAndFallsBackToDefaults() {
        JSONBean bean = new JSONBean("{\"n\":\"12\",\"f\":\"1.5\",\"d\":3.0,\"x\":\"abc\",\"nul\":null}");
        assertEquals("12", bean.getStringValue("n"));
        assertEquals("", bean.getStringValue("nul"));
        assertEquals("", bean.getStringValue("missing"));
        assertEquals(12, bean.getIntValue("n", -1));
        // An int is not taken from the double 3.0: the default 7 comes back, just as it does for
        // the text "abc".
        assertEquals(7, bean.getIntValue("d", 7));
        assertEquals(7, bean.getIntValue("x", 7));
        assertEquals(1.5f, bean.getFloat("f", 0f), 0f);
        assertEquals(3.0, bean.getDouble("d", 0), 0);
        assertEquals(2.5, bean.getDouble("missing", 2.5), 0);
        // A key that is present with null still counts as valid data; only an absent key fails the
        // check.
        assertTrue(bean.checkDataValidity("nul"));
        assertFalse(bean.checkDataValidity("missing"));

        // Text that is not JSON yields an empty bean, so every read falls back to "" or to the
        // given default.
        JSONBean broken = new JSONBean("not json");
        assertEquals("", broken.getStringValue("n"));
        assertEquals(4, broken.getIntValue("n", 4));
        assertFalse(broken.checkDataValidity("n"));

        JSONBean ad = new JSONBean(true);
        assertTrue(ad.isAdvertisements());
        assertEquals("", ad.getStringValue("n"));
    }

    @Test
    public void jsonBeanParcelRoundTrip() {
        // The advertisement flag has to survive the parcel as well as the data, so both forms are
        // checked.
        JSONBean copy = parcelled(new JSONBean("{\"n\":\"12\"}"), JSONBean.CREATOR);
        assertFalse(copy.isAdvertisements());
        assertEquals(12, copy.getIntValue("n", 0));
        JSONBean ad = parcelled(new JSONBean(true), JSONBean.CREATOR);
        assertTrue(ad.isAdvertisements());
        assertFalse(ad.checkDataValidity("n"));
    }

    @Test
    public void productDefaultsAndNumbers() {
        // With no fields the id defaults to -1 while the user id defaults to 0, so the two
        // defaults differ.
        ProductInfo empty = new ProductInfo("{}");
        assertEquals(-1, empty.getId());
        assertEquals(0, empty.getUserId());
        assertEquals(0f, empty.getPrice(), 0f);
        assertEquals("", empty.getImageUrl());
        assertTrue(empty.getImageUrls().isEmpty());
        assertEquals("", empty.getCoverImage());
        assertEquals("", new ProductInfo().getImageUrl());

        // Numbers arrive either as text or as numbers: "5" gives id 5, "12.50" gives a price of
        // 12.5, and a null title reads as "".
        ProductInfo p = new ProductInfo("{\"id\":\"5\",\"user_id\":9,\"price\":\"12.50\",\"is_added_to_watchlist\":\"1\","
                + "\"up_for_swap\":1,\"latitude\":\"40.5\",\"item_title\":null,\"image_status\":\"2\"}");
        assertEquals(5, p.getId());
        assertEquals(9, p.getUserId());
        assertEquals(12.5f, p.getPrice(), 0f);
        assertEquals(1, p.getWatchlistStatus());
        assertEquals(1, p.getUpForSwap());
        assertEquals(40.5, p.getLatitude(), 0);
        assertEquals("", p.getItemTitle());
        assertEquals(2, p.getImageStatus());

        ProductInfo ad = new ProductInfo(true);
        assertEquals("", ad.getItemTitle());
        assertEquals(-1, ad.getId());
    }

    @Test
    public void productImageUrlsAndCoverImageForms() {
        // The list of image addresses stops at the first entry without an image key. So d.jpg,
        // which comes after {"x":1}, is left out and only a and b come back.
        ProductInfo p = new ProductInfo("{\"images\":[{\"image\":\"a.jpg\"},{\"image\":\"b.jpg\"},{\"x\":1},{\"image\":\"d.jpg\"}]}");
        assertEquals(BASE + "productimages/a.jpg", p.getImageUrl());
        assertEquals(Arrays.asList(BASE + "productimages/a.jpg", BASE + "productimages/b.jpg"), p.getImageUrls());
        assertEquals("", new ProductInfo("{\"images\":[]}").getImageUrl());
        ProductInfo noImages = new ProductInfo("{\"images\":null}");
        assertEquals("", noImages.getImageUrl());
        assertEquals(Collections.emptyList(), noImages.getImageUrls());

        // A full address comes back as it is. An object, or a JSON string holding an object,
        // points into productimages. A bare file name points into coverpics, and null or a null
        // image gives "".
        assertEquals("http://cdn.example/c.jpg", new ProductInfo("{\"coverimage\":\"http://cdn.example/c.jpg\"}").getCoverImage());
        assertEquals(BASE + "productimages/c.jpg", new ProductInfo("{\"coverimage\":{\"image\":\"c.jpg\"}}").getCoverImage());
        assertEquals(BASE + "productimages/c.jpg", new ProductInfo("{\"coverimage\":\"{\\\"image\\\":\\\"c.jpg\\\"}\"}").getCoverImage());
        assertEquals("", new ProductInfo("{\"coverimage\":{\"image\":null}}").getCoverImage());
        assertEquals(BASE + "coverpics/c.jpg", new ProductInfo("{\"coverimage\":\"c.jpg\"}").getCoverImage());
        assertEquals("", new ProductInfo("{\"coverimage\":null}").getCoverImage());
    }

    @Test
    public void userIdsImagesNamesAndLastMessage() throws Exception {
        // A null id and null pictures read as "", a missing rating reads as 0, and a missing last
        // message reads as null.
        UserInfo empty = new UserInfo("{\"id\":null,\"profile_pic\":null,\"cover_pic\":null}");
        assertEquals("", empty.getUserId());
        assertEquals("", empty.getProfileImageUrl());
        assertEquals("", empty.getCoverImageUrl());
        assertEquals("", empty.getYearCreateAt());
        assertEquals("", empty.getUserName());
        assertEquals(0f, empty.getRating(), 0f);
        assertNull(empty.getLastMessageInfo());
        assertEquals("", new UserInfo().getUserId());

        // The id is read as a number and written back, so "007" becomes "7" and text that is not a
        // number becomes "0".
        assertEquals("7", new UserInfo("{\"id\":\"007\"}").getUserId());
        assertEquals("0", new UserInfo("{\"id\":\"abc\"}").getUserId());

        UserInfo u = new UserInfo("{\"id\":3,\"first_name\":\"Ann\",\"last_name\":null,\"username\":\"\","
                + "\"profile_pic\":\"p.jpg\",\"cover_pic\":\"c.jpg\",\"created_at\":\"2018-05-01 10:00:00\","
                + "\"average_rating\":\"4.5\",\"followers_count\":\"2\",\"lastmessage\":{\"user_id\":4,\"status\":0}}");
        // With an empty username the name is built from the first and last names, and the null
        // last name leaves just "Ann". The year is the leading 2018 of created_at.
        assertEquals("Ann", u.getUserName());
        assertEquals("Ann", u.getFullName());
        assertEquals(BASE + "profilepics/p.jpg", u.getProfileImageUrl());
        assertEquals(BASE + "coverpics/c.jpg", u.getCoverImageUrl());
        assertEquals("2018", u.getYearCreateAt());
        assertEquals(4.5f, u.getRating(), 0f);
        assertEquals(2, u.getFollowers());
        assertEquals(0, u.getFollowings());
        assertEquals(0, u.getLastMessageInfo().getInt("status"));
        // A non-empty username wins over the names; without one, the first and last names are
        // joined by a space.
        assertEquals("ann1", new UserInfo("{\"username\":\"ann1\",\"first_name\":\"Ann\"}").getUserName());
        assertEquals("Ann Lee", new UserInfo("{\"first_name\":\"Ann\",\"last_name\":\"Lee\"}").getUserName());

        UserInfo copy = parcelled(u, UserInfo.CREATOR);
        assertEquals("3", copy.getUserId());
        assertEquals(BASE + "profilepics/p.jpg", copy.getProfileImageUrl());
    }

    @Test
    public void chatItemIdsTypesAndImages() {
        // A null id gives -1 but text that is not a number gives 0. With no message and no image
        // the item has no type.
        ChatItemInfo empty = new ChatItemInfo("{\"id\":null,\"message\":null,\"image\":null,\"product_id\":null}");
        assertEquals(-1, empty.getId());
        assertEquals(-1, new ChatItemInfo().getId());
        assertEquals(0, new ChatItemInfo("{\"id\":\"abc\"}").getId());
        assertEquals(ChatItemInfo.TYPE_NONE, empty.getType());
        assertEquals("", empty.getUserId());
        assertEquals("", empty.getProductId());
        assertEquals("", empty.getSenderAvatar());

        // When both text and an image are present, the item counts as a message. Avatars come from
        // the nested sendby and receiveby objects, and a null picture gives "".
        ChatItemInfo text = new ChatItemInfo("{\"id\":\"8\",\"user_id\":\"007\",\"other_user_id\":9,\"message\":\"Hi\","
                + "\"image\":\"m.jpg\",\"product_id\":4,\"sendby\":{\"profile_pic\":\"s.jpg\"},\"receiveby\":{\"profile_pic\":null}}");
        assertEquals(8, text.getId());
        assertEquals("7", text.getUserId());
        assertTrue(text.isCurrentUserChat("7"));
        assertEquals("9", text.getOtherUserId());
        assertEquals(ChatItemInfo.TYPE_MESSAGE, text.getType());
        assertEquals(BASE + "messageimages/m.jpg", text.getImageUrl());
        assertEquals(BASE + "profilepics/s.jpg", text.getSenderAvatar());
        assertEquals("", text.getReceiverAvatar());
        assertEquals("4", text.getProductId());

        // An empty message with an image makes a picture item, and a sendby that is a string
        // rather than an object gives no avatar.
        ChatItemInfo image = new ChatItemInfo("{\"message\":\"\",\"image\":\"m.jpg\",\"sendby\":\"x\"}");
        assertEquals(ChatItemInfo.TYPE_IMAGE, image.getType());
        assertEquals("", image.getSenderAvatar());

        ChatItemInfo copy = parcelled(text, ChatItemInfo.CREATOR);
        assertEquals(ChatItemInfo.TYPE_MESSAGE, copy.getType());
        assertEquals("Hi", copy.getMessage());
    }
}
