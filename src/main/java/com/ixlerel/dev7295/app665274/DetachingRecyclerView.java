/*
 * A RecyclerView that clears its adapter when detached from a window, so no adapter stays attached
 * afterwards.
 */
package com.ixlerel.dev7295.app665274;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView{

	
	public DetachingRecyclerView(Context context){
		super( context );
	}

	
	public DetachingRecyclerView(Context context, AttributeSet attrs){
		super( context, attrs );
	}

	
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle){
		super( context, attrs, defStyle );
	}
	
	
	@Override
	public void onDetachedFromWindow(){
            super.onDetachedFromWindow();
            // Runs after the superclass detach; passing true removes and recycles the existing
            // item views instead of keeping them.
            swapAdapter(null, true);
	}

}
