/*
 * Numeric keypad screen for typing a whole-number distance of up to six digits for one trip
 * counter. onCreate reads the starting value and the counter number from the launching intent, and
 * the key handlers edit the displayed text in place. Whenever the screen pauses, onPause launches
 * GPSTrip with the text and the counter number; the number is replaced by -1 unless OK was
 * pressed.
 */
package com.elviza.gpstrip;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class Digital_input extends Activity implements View.OnClickListener, View.OnLongClickListener {
    
	private TextView dig_text=null;
	/**
	 * Set only by OK; onPause uses it to decide between passing the counter number on and sending
	 * -1.
	 */
	private boolean is_update=false;
	private int counter_number=-1;

  	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.digital_input);
        
        dig_text = (TextView)findViewById(R.id.digital_input_content);
        // The default of 5 shows only when the extra is absent; GPSTrip's shown callers put 0 or
        // the current distance as an int.
        dig_text.setText(""+getIntent().getIntExtra(GPSTrip.EXTPARAMS_DISTANCE_DATA,5));
        counter_number = getIntent().getIntExtra(GPSTrip.EXTPARAMS_DISTANCE_COUNTER_NUMBER,-1);
        
        View dig_0 = findViewById(R.id.dig_0); View dig_1 = findViewById(R.id.dig_1);
        View dig_2 = findViewById(R.id.dig_2); View dig_3 = findViewById(R.id.dig_3);
        View dig_4 = findViewById(R.id.dig_4); View dig_5 = findViewById(R.id.dig_5);
        View dig_6 = findViewById(R.id.dig_6); View dig_7 = findViewById(R.id.dig_7);
        View dig_8 = findViewById(R.id.dig_8); View dig_9 = findViewById(R.id.dig_9);
        View dig_del = findViewById(R.id.dig_del);
        View dig_no = findViewById(R.id.dig_no);
        View dig_ok = findViewById(R.id.dig_ok);
        
        dig_0.setOnClickListener(this); dig_1.setOnClickListener(this);
        dig_2.setOnClickListener(this); dig_3.setOnClickListener(this);
        dig_4.setOnClickListener(this); dig_5.setOnClickListener(this);
        dig_6.setOnClickListener(this); dig_7.setOnClickListener(this);
        dig_8.setOnClickListener(this); dig_9.setOnClickListener(this);
        dig_del.setOnClickListener(this);
        dig_no.setOnClickListener(this);
        dig_ok.setOnClickListener(this);
        
        dig_del.setOnLongClickListener(this);
		
       	
    }

	@Override
	protected void onPause() {
		super.onPause();
		android.content.Intent i = new android.content.Intent(this, GPSTrip.class);
		// Sent as a String, and GPSTrip reads it with getStringExtra and parses it as a Float.
		i.putExtra(GPSTrip.EXTPARAMS_DISTANCE_DATA, dig_text.getText().toString());
		if (!is_update) counter_number=-1;
		i.putExtra(GPSTrip.EXTPARAMS_DISTANCE_COUNTER_NUMBER, counter_number);
    	startActivity(i);
	}

	@Override
	public boolean onLongClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.dig_del:
				dig_text.setText("0");
			break;
		}
		return false;
	}

	@Override
	public void onClick(View arg0) {
		// -1 marks the delete, cancel and OK keys, so the append step at the end is skipped for
		// them.
		int digit=-1;
		switch (arg0.getId()) {
		case R.id.dig_0: digit=0; break; case R.id.dig_1: digit=1; break; case R.id.dig_2: digit=2; break;
		case R.id.dig_3: digit=3; break; case R.id.dig_4: digit=4; break; case R.id.dig_5: digit=5; break;
		case R.id.dig_6: digit=6; break; case R.id.dig_7: digit=7; break; case R.id.dig_8: digit=8; break;
		case R.id.dig_9: digit=9; break;
		case R.id.dig_del:
			String str=dig_text.getText().toString();
			// Example: "73" becomes "7", while a single character such as "7" becomes "0", so the
			// field never ends up empty.
			if(str.length()>1) {
				str=str.substring(0, str.length()-1);
				dig_text.setText(str);				
			}
			else dig_text.setText("0");
			break;
		case R.id.dig_no: finish(); break;
		case R.id.dig_ok: is_update=true; finish(); break;
		}
		
		// A lone "0" is replaced rather than extended, and otherwise a digit is appended only
		// below six characters: "0" plus 7 gives "7", "73" plus 1 gives "731", and "123456" stays
		// unchanged.
		if (digit>=0)
		if (dig_text.getText().toString().equals("0")) dig_text.setText(""+digit);
		else if (dig_text.getText().length()<6) dig_text.setText(dig_text.getText().toString()+digit);
		
	}
    
}
