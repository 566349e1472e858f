package mview.plugin.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

public class BreastUsSplashController implements Initializable{

    
    @FXML ProgressBar BUSSProgressbar;
    private Stage SplashStage = null;
    
    @Override
    public void initialize(URL arg0, ResourceBundle arg1) {
        BUSSProgressbar.setVisible(false);
    }
    public double getProgress()
    {
        return BUSSProgressbar.getProgress();
    }
    public void setProgress(double a)
    {
        // Callers pass 0.0-1.0: the bar is hidden at exactly 0 (not started) or 1 (done) and shown
        // for any other value. The value itself is always stored.
        BUSSProgressbar.setVisible(!(a == 0 || a == 1.0));  
        BUSSProgressbar.setProgress(a);
    }

    public Stage getSplashStage()
    {
        return SplashStage;
    }

    public void setSplashStage(Stage stg)
    {
        this.SplashStage  = stg;
    }
}
