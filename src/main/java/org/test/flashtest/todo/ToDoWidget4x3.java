package org.test.flashtest.todo;

public class ToDoWidget4x3 extends ToDoWidget2x2 {
}
