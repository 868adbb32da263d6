package com.welrolor.mommedowns.models;

/**
 * A feed entry given as a plain list instead of a page.
 */
public class Post extends JSONBean {

    public Post(String json) {
        super(json);
    }
}
