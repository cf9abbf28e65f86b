package cn.jalvilia.mobile.gui;

public class AddNewAddressActivity extends TemplateActivity {
}
