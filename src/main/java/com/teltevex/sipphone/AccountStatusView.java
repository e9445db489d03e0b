/*
 * Inflates the account_status layout into this FrameLayout and sends clicks from four of its views
 * to onClick. Every constructor calls init, so the children exist and are wired as soon as the
 * view is built.
 */
package com.teltevex.sipphone;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AccountStatusView extends FrameLayout implements View.OnClickListener
{

	public AccountStatusView(Context context)
	{
        super(context);
		
		init();
	}
	
	public AccountStatusView(Context context, AttributeSet attrs)
	{
        super(context, attrs);

		init();
	}

	public AccountStatusView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		init();
	}

	private void init()
	{
		// Passing this as root attaches the inflated views as children, so the lookups in
		// initViews can find them.
		inflate(getContext(), R.layout.account_status, this);

		initViews();
	}
	
	private void initViews()
	{
		$( R.id.accountOneNumber ).setOnClickListener( this );
		$( R.id.statusOneImage ).setOnClickListener( this );
		$( R.id.accountTwoNumber ).setOnClickListener( this );
		$( R.id.statusTwoImage ).setOnClickListener( this );
	}

	@Override
	public void onClick(View v)
	{
		if( v.getTag() != null && "number_button".equals( v.getTag() ) )
		{
		}
		
	}
 
	/**
	 * The generic return is an unchecked cast, and an id that is not found yields null.
	 */
	protected <T extends View> T $(int id)
	{
        return (T) super.findViewById( id );
	}


}
