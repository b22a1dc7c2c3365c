package ru.sytator.mobile.sytator.api.pojo;

/**
 * Answer of card_add: {"cardAddItem": {"resultURL": bank page that binds a new card}}.
 */
public class CardAddResponse {

    public CardAddItem cardAddItem;

    public static class CardAddItem {
        public String resultURL;
    }
}
