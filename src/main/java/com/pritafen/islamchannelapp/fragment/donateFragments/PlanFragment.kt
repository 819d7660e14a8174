/*
 * Lets a donor spread a chosen donation amount over the remaining days of an occasion, then passes
 * that per-day plan on to the gift aid step. On view creation it reads the occasion, the total and
 * the price list from static fields on DonationFragment and DonateFragment. It then builds a price
 * grid and one radio button per split option, and draws an equal split. Checking a radio button or
 * tapping a price recomputes the plan into donateDateArray2 from selected and selectedAmount, then
 * swaps a new PlanAmountAdapter onto the grid. Next hands donateDateArray2 to navigation once the
 * user is signed in or has a donor id.
 */
package com.pritafen.islamchannelapp.fragment.donateFragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.pritafen.islamchannelapp.R
import com.pritafen.islamchannelapp.adapter.PlanAmountAdapter
import com.pritafen.islamchannelapp.adapter.PlanCharityAdapter
import com.pritafen.islamchannelapp.adapter.RecyclerViewOnClick
import com.pritafen.islamchannelapp.clearFlags
import com.pritafen.islamchannelapp.decimalFormat
import com.pritafen.islamchannelapp.dformat
import com.pritafen.islamchannelapp.dialogs.SignInOrUpDialog
import com.pritafen.islamchannelapp.fragment.mainFragments.DonateFragment
import com.pritafen.islamchannelapp.model.authModels.AuthResponse
import com.pritafen.islamchannelapp.model.authModels.SubmitData
import com.pritafen.islamchannelapp.model.campaignModels.CharityData
import java.util.Locale
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.round

class PlanFragment : Fragment(), RecyclerViewOnClick {
    lateinit var adapterPlan : PlanCharityAdapter
    var optionsData : ArrayList<CharityData>? = null
    /**
     * Amount being split, reset by onItemClick to a tapped price or back to totalAmount.
     */
    var selectedAmount:Double = 0.0
    var totalAmount:Double = 0.0
    /**
     * Number of remaining days. The splits divide by it and use index dayCount - 1 as the last
     * day, so it must be above zero and equal the length of the remaining-days list.
     */
    var dayCount : Int = 0
    /**
     * One entry per remaining day, in the same order, given to PlanAmountAdapter: 1 marks a
     * favoured night (odd or special) and 0 a plain one.
     */
    var positions : ArrayList<Int>? = null
    /**
     * Gregorian date to amount text; LinkedHashMap keeps the days in the order of the
     * remaining-days list.
     */
    var donateDateArray:LinkedHashMap<String,String>? = null
    var donateDateArray2:LinkedHashMap<String,String>? = null
    lateinit var planAmountAdapter: PlanAmountAdapter
    /**
     * Index of the checked split option, kept so onItemClick can rerun the same split for a new
     * amount.
     */
    var selected = 0

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_plan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initFragment()
        setClickEvents()
    }

    private fun initFragment() {
        // The !! throws if the occasion or its remaining-day count has not been loaded before this
        // screen opens.
        dayCount = DonationFragment.occasionModel?.data?.relationships?.remainingDays?.count!!
        // Drops a literal ".00" before parsing, so "250.00" becomes 250.0.
        totalAmount = DonateFragment.sum.replace(".00","").toDouble()
        selectedAmount = totalAmount
        optionsData = DonationFragment.occasionModel?.data?.relationships?.options?.data

        val textTitle = requireView().findViewById<TextView>(R.id.txt)
        textTitle.text = DonationFragment.occasionModel?.data?.attributes?.label_name

        val checkClick = ArrayList<Boolean>()
        // One false flag per split option, handed to the price adapter, which onItemClick reads
        // back by position.
        for (i in optionsData!!.indices){
            checkClick.add(false)
        }

        val rvTop = requireView().findViewById<RecyclerView>(R.id.rvTop)
        rvTop.layoutManager = GridLayoutManager(requireContext(),2)
        val priceList = DonationFragment.priceList!!
        adapterPlan = PlanCharityAdapter(requireContext(),priceList,this,checkClick)
        requireView().findViewById<RecyclerView>(R.id.rvTop)?.adapter = adapterPlan

        //array of radio button
        val radioButtons = arrayOfNulls<RadioButton>(optionsData!!.size)
        //radio group
        val radioGroup = RadioGroup(requireContext())
        radioGroup.orientation = LinearLayout.VERTICAL
        //layout inflater for inflate a custom radio button layout in group
        val layoutInflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater?
        for (i in optionsData!!.indices) {
            // Each button gets id i + 100, so the listener below can map ids 100, 101 and 102 back
            // to option indexes 0 to 2.
            radioButtons[i] = layoutInflater?.inflate(R.layout.custom_radio_button, null) as RadioButton?
            radioButtons[i]!!.text = optionsData!![i].relationships?.pivot?.label?.capitalize(Locale.ROOT)
            radioButtons[i]!!.id = i + 100
            radioGroup.addView(radioButtons[i])
            if(i == 0){
                // The first option is checked before the listener is attached, so no callback
                // fires; initialSplit draws the starting plan instead.
                radioButtons[i]!!.isChecked = true
            }
        }
        requireView().findViewById<RadioGroup>(R.id.radioGroup).addView(radioGroup)

        // Any id past 102, which means a fourth option or later, falls back to option index 0.
        radioGroup?.setOnCheckedChangeListener { group, checkedId ->
            when(checkedId){
                100->{

                    selectCalculation(0)
                }

                101->{

                    selectCalculation(1)
                }
                102->{

                    selectCalculation(2)
                }

                else->{

                    selectCalculation(0)
                }
            }
        }

        // Always starts from an equal split, whatever the id of the first option.
        initialSplit()
    }

    /**
     * Maps the option's id, not its index, to an algorithm: 1 gives an equal split, 2 favours odd
     * nights, 3 favours the special night, and any other id gives an equal split.
     */
    private fun selectCalculation(optionIndex : Int) {
        selected = optionIndex
        when(optionsData!![optionIndex].id){
            1->{
                equalSplit()
            }

            2->{
                moreOnOddNights()
            }
            3->{
                moreOnSpecialNight()
            }
            else->{
                equalSplit()
            }
        }
    }

    private fun initialSplit() {
        positions = arrayListOf()
        donateDateArray = LinkedHashMap()
        // Each day gets the share floored to cents, and any lost cents go onto the last day. With
        // 100 over 3 days the share is 33.33, the remainder (about 0.01) is formatted by
        // decimalFormat and parsed back, and the last day becomes "33.34".
        var splitAmount:Double = selectedAmount/dayCount
        splitAmount = takeTwo(splitAmount)
        DonationFragment.occasionModel?.data?.relationships?.remainingDays?.data!!.forEach {
            donateDateArray!![it.attributes?.gregorian_date!!] = splitAmount.toString()
            positions?.add(0)
        }
        // The doubles are compared exactly, so any difference at all sends the remainder to the
        // last day.
        if(dayCount * splitAmount != selectedAmount){
            val newSplitAmount = decimalFormat().format(selectedAmount - (dayCount * splitAmount))
            val lastKey = DonationFragment.occasionModel?.data?.relationships?.remainingDays?.data!![dayCount - 1].attributes?.gregorian_date!!
            donateDateArray!![lastKey] = takeTwoString(splitAmount + newSplitAmount.toDouble())
        }
        // Both names point at one map here. The later splits give donateDateArray2 a new map, and
        // donateDateArray2, the split on screen, is the one sent on Next.
        donateDateArray2 = donateDateArray
        planAmountAdapter = PlanAmountAdapter(
            requireContext(),
            donateDateArray2!!,
            positions!!
        )
        val gridView  = requireView().findViewById<GridView>(R.id.amountList)
        gridView.adapter = planAmountAdapter
    }

    /**
     * Same steps as initialSplit, but it writes into a fresh map held only by donateDateArray2.
     */
    private fun equalSplit() {
        positions = arrayListOf()
        donateDateArray2 = LinkedHashMap()
        var splitAmount:Double = selectedAmount/dayCount
        splitAmount = takeTwo(splitAmount)
        DonationFragment.occasionModel?.data?.relationships?.remainingDays?.data!!.forEach {
            donateDateArray2!![it.attributes?.gregorian_date!!] = splitAmount.toString()
            positions?.add(0)
        }
        if(dayCount * splitAmount != selectedAmount){
            val newSplitAmount = decimalFormat().format(selectedAmount - (dayCount * splitAmount))
            val lastKey = DonationFragment.occasionModel?.data?.relationships?.remainingDays?.data!![dayCount - 1].attributes?.gregorian_date!!
            donateDateArray2!![lastKey] = takeTwoString(splitAmount + newSplitAmount.toDouble())
        }
        planAmountAdapter = PlanAmountAdapter(
            requireContext(),
            donateDateArray2!!,
            positions!!
        )
        val gridView  = requireView().findViewById<GridView>(R.id.amountList)
        gridView.adapter = planAmountAdapter
    }

    private fun moreOnOddNights() {
        positions = arrayListOf()
        var oddNightsCount = 0
        var evenNightsCount = 0
        // Each odd night gets 5% of the amount on top of the base share. Each night's number is
        // the first two characters of its hijri date, trimmed and parsed, so that text must start
        // with the day number.
        val percentage:Double = selectedAmount * 0.05
        var oddSplitAmount:Double = 0.0
        var evenSplitAmount:Double = 0.0
        DonationFragment.occasionModel?.data?.relationships?.remainingDays?.data!!.forEach {
            val day = it.attributes?.hijri_date?.substring(0,2)?.trim()?.toInt()!!
            if(day % 2 != 0){
                oddNightsCount++
                positions?.add(1)
            }else{
                evenNightsCount++
                positions?.add(0)
            }
        }
        // The base share is what is left after the odd-night bonuses, divided over all days. With
        // 100 over 10 days, 5 of them odd, the bonus is 5, the even share is 7.5 and the odd share
        // 12.5, totalling exactly 100.
        evenSplitAmount = (selectedAmount - (percentage * oddNightsCount))/dayCount
        evenSplitAmount = takeTwo(evenSplitAmount)
        oddSplitAmount = evenSplitAmount + percentage
        oddSplitAmount = takeTwo(oddSplitAmount)

        donateDateArray2 = LinkedHashMap()
        DonationFragment.occasionModel?.data?.relationships?.remainingDays?.data!!.forEach {
            val day = it.attributes?.hijri_date?.substring(0,2)?.trim()?.toInt()!!
            if(day % 2 != 0){
                donateDateArray2!![it.attributes!!.gregorian_date!!] = oddSplitAmount.toString()
            }else{
                donateDateArray2!![it.attributes!!.gregorian_date!!] = evenSplitAmount.toString()
            }
        }
        if((evenSplitAmount * evenNightsCount + oddSplitAmount * oddNightsCount) != selectedAmount){
            val newSplitAmount = decimalFormat().format(selectedAmount - (evenSplitAmount * evenNightsCount + oddSplitAmount * oddNightsCount))
            val lastKey = DonationFragment.occasionModel?.data?.relationships?.remainingDays?.data!![dayCount - 1].attributes?.gregorian_date!!
            // Unlike the equal split, the remainder is added to whatever the last day already
            // holds, odd or even.
            donateDateArray2!![lastKey] = takeTwoString(donateDateArray2!![lastKey]!!.toDouble() + newSplitAmount.toDouble())
        }
        planAmountAdapter = PlanAmountAdapter(
            requireContext(),
            donateDateArray2!!,
            positions!!
        )
        val gridView  = requireView().findViewById<GridView>(R.id.amountList)
        gridView.adapter = planAmountAdapter
    }

    private fun moreOnSpecialNight() {
        positions = arrayListOf()
        var specialNightAmount:Double = 0.0
        var dayAmount:Double = 0.0
        // 80% of the amount is shared over all days and the special night adds the other 20%. With
        // 100 over 10 days each day gets 8 and the special night 28, totalling 100.
        dayAmount = 0.8 * selectedAmount / dayCount
        specialNightAmount = selectedAmount * 0.2 + dayAmount

        var date : String? = null
        // Takes the date from the option whose id is 3. If several have that id, the last one
        // wins; if none has it, date stays null.
        optionsData!!.forEach {
            when(it.id){
                3->{
                    date = it.relationships?.pivot?.date
                }
            }
        }

        donateDateArray2 = LinkedHashMap()
        DonationFragment.occasionModel?.data?.relationships?.remainingDays?.data!!.forEach {
            // Exact text match against the hijri date, so the option's date must use the same
            // format.
            if(it.attributes?.hijri_date == date){
                positions?.add(1)
                donateDateArray2!![it.attributes?.gregorian_date!!] = takeTwo(specialNightAmount).toString()
            }else{
                positions?.add(0)
                donateDateArray2!![it.attributes?.gregorian_date!!] = takeTwo(dayAmount).toString()
            }
        }
        // The check adds up the nights as set, so when the special date is not among the remaining
        // days its share goes onto the last day too.
        if(selectedAmount != donateDateArray2!!.values.sumOf { it.toDouble() }){
            val newSplitAmount = decimalFormat().format(selectedAmount - donateDateArray2!!.values.sumOf { it.toDouble() })
            val lastKey = DonationFragment.occasionModel?.data?.relationships?.remainingDays?.data!![dayCount - 1].attributes?.gregorian_date!!
            donateDateArray2!![lastKey] = takeTwoString(donateDateArray2!![lastKey]!!.toDouble() + newSplitAmount.toDouble())
        }
        planAmountAdapter = PlanAmountAdapter(
            requireContext(),
            donateDateArray2!!,
            positions!!
        )
        val gridView  = requireView().findViewById<GridView>(R.id.amountList)
        gridView.adapter = planAmountAdapter
    }

    /**
     * Truncates rather than rounds, so 33.339 becomes 33.33. The lost cents are what the splits
     * put back on the last day.
     */
    private fun takeTwo(splitAmount: Double): Double {
        return floor(splitAmount * 10.0.pow(2)) / 10.0.pow(2)
    }

    private fun takeTwoString(splitAmount: Double): String {
        // Rounds to cents, unlike takeTwo. A result with one decimal digit, such as "33.5", is
        // passed through dformat.
        val rounded = (round(splitAmount * 10.0.pow(2)) / 10.0.pow(2)).toString()
        val parts = rounded.split(".")
        var correctValue = rounded
        if(parts[1].length == 1){
            correctValue = dformat().format(rounded.toDouble())
        }
        return correctValue
    }


    private fun showSignInOrUpDialog(){
        val signInOrUpDialog = SignInOrUpDialog(requireContext(),requireActivity())
        signInOrUpDialog.show()
    }

    private fun setClickEvents() {
        // Neither a saved auth response nor a donor id means the sign in or sign up dialog opens
        // and nothing moves on.
        requireView().findViewById<Button>(R.id.btnNext).setOnClickListener {
            val userDetails = AuthResponse.getFromSharedPrefs(requireContext())
            val donorID = SubmitData.getDonorId(requireContext())
            if(userDetails == null && donorID == null){
                showSignInOrUpDialog()
                return@setOnClickListener
            }
            DonateFragment.instance.setNext(1)
            // Sends the plan currently on screen, keyed "donateDate", to the gift aid step.
            val bundle = bundleOf("donateDate" to donateDateArray2)
            findNavController().navigate(R.id.action_planFragment_to_giftAidFragment,bundle)
        }
        requireView().findViewById<Button>(R.id.btnBack).setOnClickListener {
            // Back only tells the parent DonateFragment; this fragment does not navigate itself.
            DonateFragment.instance.setBack(1)
        }
        requireView().findViewById<ImageView>(R.id.nextIcon).setOnClickListener {
            // The next arrow scrolls to the end of the list and the back arrow to its start.
            requireView().findViewById<RecyclerView>(R.id.rvTop).layoutManager?.smoothScrollToPosition(requireView().findViewById(R.id.rvTop), RecyclerView.State(),requireView().findViewById<RecyclerView>(R.id.rvTop).adapter?.itemCount!!)
        }
        // Scrolls the price list back to its first item.
        requireView().findViewById<ImageView>(R.id.backIcon).setOnClickListener {
            requireView().findViewById<RecyclerView>(R.id.rvTop).layoutManager?.smoothScrollToPosition(requireView().findViewById(R.id.rvTop), RecyclerView.State(),0)
        }
    }

    override fun onItemClick(position: Int) {
        // A true flag selects the full total; otherwise the tapped price, with ".00" dropped,
        // becomes the amount. Then the split for the stored option runs again.
        val check = adapterPlan.checkClick[position]
        selectedAmount = if(check){
            totalAmount
        }else{
            adapterPlan.priceList[position].price!!.replace(".00","").toDouble()
        }
        when(optionsData!![selected].id){
            1->{
                equalSplit()
            }

            2->{
                moreOnOddNights()
            }
            3->{
                moreOnSpecialNight()
            }
            else->{
                equalSplit()
            }
        }
    }

    /**
     * Runs clearFlags on the host activity each time the fragment comes back on screen.
     */
    override fun onResume() {
        super.onResume()
        clearFlags(requireActivity())
    }
}
