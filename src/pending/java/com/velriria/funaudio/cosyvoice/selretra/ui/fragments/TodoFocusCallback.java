package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import functions.UnaryFunction;

public final class TodoFocusCallback implements UnaryFunction {
    public final SelreTraTodoFragment fragment;

    public final String todoId;

    public final String todoValue;

    public TodoFocusCallback(SelreTraTodoFragment selreTraTodoFragment, String todoId, String todoValue) {
        this.fragment = selreTraTodoFragment;
        this.todoId = todoId;
        this.todoValue = todoValue;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument must be a non-null Integer.
        int intValue = (Integer) obj;
        SelreTraTodoFragment selreTraTodoFragment = this.fragment;
        String todoId = this.todoId;
        if (intValue != 0) {
            selreTraTodoFragment.handleErrorCode(intValue, "submitTodos", todoId);
        } else {
            kotlinx.coroutines.r.n(androidx.lifecycle.s.e(selreTraTodoFragment), null, new SelreTraTodoFragment$toggleFocus$2$1(selreTraTodoFragment, todoId, this.todoValue, null), 3);
        }
        return kotlin.Unit.INSTANCE;
    }
}
