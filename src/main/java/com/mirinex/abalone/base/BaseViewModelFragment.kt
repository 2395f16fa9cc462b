/*
 * Base for fragments with a shared lifecycle: onCreateView inflates the subclass's layout without
 * attaching it, and onViewCreated then obtains the view model before handing control to the
 * subclass hooks.
 */
package com.mirinex.abalone.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Inflates layoutId(), makes the view model, then runs initData(), initView() and start() once the
 * view is in the activity.
 */
abstract class BaseViewModelFragment<VM : ViewModel> : Fragment() {

    /**
     * The runtime subclass's simple name, for example "Home3Fragment".
     */
    protected val TAG: String = javaClass.simpleName

    /**
     * Assigned in onViewCreated; reading it earlier throws because it is lateinit.
     */
    lateinit var viewModel: VM

    abstract fun layoutId(): Int

    abstract fun providerVMClass(): Class<VM>

    abstract fun initData()

    abstract fun initView()

    abstract fun start()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(layoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the same instance is returned while the fragment lives.
        viewModel = ViewModelProvider(this).get(providerVMClass())
        initData()
        initView()
        start()
    }
}
