/*
 * Holds the current onboarding step as LiveData, which IntroFragment sets in onCreate.
 */
package app.intro;

import androidx.arch.core.util.Function;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;
import androidx.lifecycle.ViewModel;

public class IntroViewModel extends ViewModel {

    /**
     * Holds no value until IntroFragment.onCreate sets the step number.
     */
    public MutableLiveData<Integer> selectedSection;

    public IntroViewModel() {
        selectedSection = new MutableLiveData<>();
        Transformations.map(selectedSection, new Function<Integer, String>() {
            @Override
            public String apply(Integer input) {
                return String.valueOf(input);
            }
        });
    }

}
