package app.support;

/**
 * Presenter showing only a CardItem's title text.
 */
public class TextPresenter extends androidx.leanback.widget.a_2 {
    @Override
    protected void k(androidx.leanback.widget.a_2.a_3 viewHolder, Object item) {
        CardItem cardItem = (CardItem) item;
        // A null item leaves the view's previous text unchanged.
        if (cardItem != null) {
            viewHolder.d().setText(cardItem.getTitle());
        }
    }
}
