package cn.jalvilia.mobile.gui;

public class ProductAboutActivity extends TemplateActivity {
}
