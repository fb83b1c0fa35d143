/*
 * Builds a panel with a retry-or-resume button and a back button above an empty list view. The
 * constructor stores both callbacks first, labels the retry button from newCopy, then wires the
 * handlers and adds the components, so the callbacks are in place before any button can fire. The
 * back button always calls the close callback; the retry button calls the retry callback only when
 * the RegMan check passes, and is disabled otherwise.
 */
package brabeto.gui.misc;

import brabeto.bend.misc.RegMan;

import javafx.scene.control.Button;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ToCopy extends VBox
{
        private final Button _btnCancel = new Button( "Back to main" );
        private final Button _btnRetry = new Button();

        private final CloseCallback _closeCB;
        private final ToCopy.RetryCallback _retryCB;

        public interface CloseCallback
        { void close (); }

        public interface RetryCallback
        { void retry (); }

        public ToCopy ( boolean newCopy, ToCopy.CloseCallback closeCallback, ToCopy.RetryCallback retryCallback )
        {
                _closeCB = closeCallback;
                _retryCB = retryCallback;

                // newCopy true labels the button "Retry"; false labels it "Resume".
                String text = newCopy? "Retry": "Resume";
                _btnRetry.setText( text );

                setButtonActions();
                addComponents();
        }

        private void setButtonActions ( )
        {
                _btnCancel.setOnAction( e -> _closeCB.close() );

                // Checked once at construction; a later change in this RegMan result does not
                // re-enable or disable the button.
                if ( RegMan.getInstance().MxcTixqvtd6qrZc6XxEOqrlzZrr1LT() )
                        _btnRetry.setOnAction( e -> _retryCB.retry() );
                else
                        _btnRetry.setDisable( true );
        }

        private void addComponents ( )
        {
                setSpacing( 10.0 );
                getChildren().addAll( getBtnBox(), getListView() );
        }

        private HBox getBtnBox ( )
        {
                HBox btnBox = new HBox();
                btnBox.setSpacing( 5.0 );
                btnBox.getChildren().addAll( _btnRetry, _btnCancel );
                return btnBox;
        }

        private ListView<String> getListView ( )
        {
                // The list is added empty; nothing in this class fills it.
                return new ListView<String>();
        }
}
