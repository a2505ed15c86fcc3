/*
 * Fills a Leanback details description with the title of a CardItem; a null item leaves the title
 * unchanged.
 */
package app.support;

public class TextPresenter extends androidx.leanback.widget.AbstractDetailsDescriptionPresenter {
    @Override
    protected void onBindDescription(androidx.leanback.widget.AbstractDetailsDescriptionPresenter.ViewHolder viewHolder, Object item) {
        CardItem cardItem = (CardItem) item;
        if (cardItem != null) {
            viewHolder.getTitle().setText(cardItem.getTitle());
        }
    }
}
