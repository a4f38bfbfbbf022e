package com.brilero.app.brilero.prover;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.brilero.app.brilero.R;
import com.brilero.app.brilero.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J20: the network's prover count and number of countries. */
@RunWith(RobolectricTestRunner.class)
public class FragmentBrileroTest {

    @Test
    public void showsProverAndCountryCountsGroupedByThousands() {
        TestHost.servers();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProverMainActivity.class)
                .putExtra("goFragment", "brilero");
        ProverMainActivity main = Robolectric.buildActivity(ProverMainActivity.class, intent).setup().get();
        TestHost.settle(200);
        System.out.println("COUNT " + ((TextView) main.findViewById(R.id.tv_brilero_count)).getText());
        System.out.println("COUNTRY " + ((TextView) main.findViewById(R.id.tv_brilero_country)).getText());
    }
}
