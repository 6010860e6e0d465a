package com.example.testemultiplo.ui.components

object InfoDrawerInfoDrawerLambdaLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure36x35x34x26x25x1 : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? {
        return null
    }
}
