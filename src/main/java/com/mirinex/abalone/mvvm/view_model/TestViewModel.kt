/*
 * Empty view model used as Home3Fragment's type argument.
 */
package com.mirinex.abalone.mvvm.view_model

import androidx.lifecycle.ViewModel

class TestViewModel : ViewModel()
