package ru.raltenor.base.database;

public class ColumnInfo2 {
    public String name;
    public String[] columns;
}
