package cn.jalvilia.mobile.gui;

public class OrderActivity extends TemplateActivity {
}
