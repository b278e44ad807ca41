package org.test.flashtest.todo;

public class ToDoWidget4x4 extends ToDoWidget2x2 {
}
