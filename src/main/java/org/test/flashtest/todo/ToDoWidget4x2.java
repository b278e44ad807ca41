package org.test.flashtest.todo;

public class ToDoWidget4x2 extends ToDoWidget2x2 {
}
