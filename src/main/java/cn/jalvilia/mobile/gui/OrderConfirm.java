package cn.jalvilia.mobile.gui;

public class OrderConfirm extends TemplateActivity {
}
