package org.test.flashtest.todo;

public class ToDoWidget4x1 extends ToDoWidget2x2 {
}
