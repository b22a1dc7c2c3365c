package ru.sytator.mobile.sytator.api.pojo;

import java.util.List;

/**
 * Answer of card_list: {"payCards": [...]}.
 */
public class CardListResponse {

    public List<PayCard> payCards;
}
