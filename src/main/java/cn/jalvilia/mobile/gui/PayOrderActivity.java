package cn.jalvilia.mobile.gui;

public class PayOrderActivity extends TemplateActivity {
}
