/*
 * Shows prompt strings as text rows and passes the tapped row's text to a callback. It keeps no
 * selection state and reads the shared list on every bind.
 */
package com.ai.photoeditor.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ai.photoeditor.R
import java.util.ArrayList

class PromptListAdapter(
    var context: Activity,
    var myList: ArrayList<String>,
    var function: (String) -> Unit
) :
    RecyclerView.Adapter<PromptListAdapter.MyViewHolder>() {


    class MyViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
         var tvPrompt : TextView = itemView.findViewById(R.id.tvPrompt)

    }

    /**
     * The row is inflated with a null parent, so the parent's layout params are not applied; the
     * lint warning is suppressed.
     */
    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder =
        MyViewHolder(LayoutInflater.from(context).inflate(R.layout.prompt_list_adapter, null))

    override fun getItemCount(): Int {
        return myList.size
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        Log.d("My_uri : ", myList[position])
        holder.tvPrompt.text = myList[position]

        holder.itemView.setOnClickListener {
            // The list is indexed at tap time with the position captured at bind.
            function(myList[position])
        }
    }

}
