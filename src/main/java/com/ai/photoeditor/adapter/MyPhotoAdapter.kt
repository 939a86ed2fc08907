/*
 * Shows a list of image path or URI strings, one row each. Each row loads its string with Glide,
 * showing a placeholder drawable until the image arrives. A tap on the row and a tap on its delete
 * icon both go to one callback, told apart by a flag.
 */
package com.ai.photoeditor.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ai.photoeditor.R
import com.bumptech.glide.Glide
import java.util.ArrayList

class MyPhotoAdapter
/**
 * The callback gets the bound position, the action flag and the string at that position, read from
 * myList when the tap happens.
 */
constructor(var context: Activity, var myList: ArrayList<String>, var function: (Int,Int, String) -> Unit) :
    RecyclerView.Adapter<MyPhotoAdapter.MyViewHolder>() {


    class MyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var myPostImg: ImageView = itemView.findViewById(R.id.myPostImg)
        var imgDelete: ImageView = itemView.findViewById(R.id.imgDelete)

    }
    // The row is inflated with a null parent, so the parent's layout params are not applied; the
    // lint warning for that is suppressed here.
    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder =
        MyViewHolder(LayoutInflater.from(context).inflate(R.layout.my_photo_adapter, null))

    override fun getItemCount(): Int {
        return myList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        Log.d("My_uri : ",myList[position])
        // thumbnail() shows the placeholder drawable in the row while the full image at this
        // string loads.
        Glide.with(context).load(myList[position]).thumbnail(Glide.with(context).load(R.drawable.placeholder))
            .into(holder.myPostImg)
        // 1 = item tapped, 0 = delete tapped
        holder.itemView.setOnClickListener {
            // The position is the one captured when this row was last bound, not read again at tap
            // time.
            function(position,1, myList[position])
        }
        holder.imgDelete.setOnClickListener {
            function(position,0, myList[position])
        }
    }

}
